/*
 * Maps any item to null, ignoring its argument entirely.
 */
package com.telrelia.app.ui.mine

object BrowseHistoryRowDefault : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
