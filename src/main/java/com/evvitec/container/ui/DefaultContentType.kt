/*
 * Its Nothing? return lets it fill any (Any?) -> Any? slot.
 */
package com.evvitec.container.ui

/** Default lazy-list content type: every item gets `null`. */
object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
