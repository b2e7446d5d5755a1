/*
 * A shared key function that ignores its argument and always returns null.
 */
package com.telrelia.app.ui.search

internal object SearchTypedNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
