/*
 * Provides one shared function that ignores its argument and always returns null.
 */
package com.telrelia.app.ui.mine

private object BrowseHistoryItemsNullKey : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
