/*
 * Key function that ignores its argument and always returns null.
 */
package com.telrelia.app.ui.media

object ItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
