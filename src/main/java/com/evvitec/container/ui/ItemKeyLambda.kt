/*
 * Adapts a per-item key function to index lookups, and an index outside items throws.
 */
package com.evvitec.container.ui

/** Maps a lazy-list index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
