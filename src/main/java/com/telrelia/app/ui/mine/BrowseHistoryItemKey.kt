/*
 * Turns a list index into a key by fetching the history item at that index and applying the
 * supplied key function to it.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.BrowseHistoryItem

class BrowseHistoryItemKey(
    private val keyProvider: (BrowseHistoryItem) -> Any,
    private val list: List<BrowseHistoryItem>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any {
        return keyProvider(list[idx])
    }
}
