/*
 * A shared content-type function that ignores its argument and always returns null.
 */
package com.telrelia.app.ui.search

internal object SearchTypedNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
