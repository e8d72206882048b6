/*
 * Key function that returns null for every item, so it gives no key.
 */
package com.evvitec.container.ui

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
