/*
 * Adapts a per-item content-type function to index lookups, and null results pass straight
 * through.
 */
package com.evvitec.container.ui

/** Maps a lazy-list index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
