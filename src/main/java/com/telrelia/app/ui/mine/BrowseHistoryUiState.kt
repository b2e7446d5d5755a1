/*
 * Holds the browse-history screen state: load and clear flags, the fetched items, a paging cursor,
 * and the ids with favourite updates in progress.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.BrowseHistoryItem

data class BrowseHistoryUiState(
    val browseType: Int = 0,
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val clearing: Boolean = false,
    val error: Boolean = false,
    val initialLoadComplete: Boolean = false,
    val items: List<BrowseHistoryItem> = emptyList(),
    val sinceId: String = "",
    val hasMore: Boolean = true,
    val favoriteUpdatingIds: Set<Int> = emptySet(),
)
