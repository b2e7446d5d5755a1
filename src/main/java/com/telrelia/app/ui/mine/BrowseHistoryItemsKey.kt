/*
 * Turns a key function on browse-history items into one that takes a list index.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.BrowseHistoryItem

private class BrowseHistoryItemsKey(
    private val key: (BrowseHistoryItem) -> Any,
    private val items: List<BrowseHistoryItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
