/*
 * Maps a list index to a content type by passing the history item at that index to the supplied
 * function, which may return null.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.BrowseHistoryItem

class BrowseHistoryItemContentType(
    private val contentType: (BrowseHistoryItem) -> Any?,
    private val items: List<BrowseHistoryItem>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(this.items[idx])
}
