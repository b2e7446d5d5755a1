/*
 * Turns a content-type function on history items into one that takes a list index, looked up in
 * the captured list.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.BrowseHistoryItem

private class BrowseHistoryItemsContentType(
    private val contentType: (BrowseHistoryItem) -> Any?,
    private val items: List<BrowseHistoryItem>,
) : (Int) -> Any? {
    /**
     * A null result from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
