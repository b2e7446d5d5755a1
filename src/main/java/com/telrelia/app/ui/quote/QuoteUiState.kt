package com.telrelia.app.ui.quote

import com.telrelia.app.data.api.QuoteGrid
import com.telrelia.app.data.api.QuoteGroup

/** Quote 页 UI 状态。 */
data class QuoteUiState(
    val isLoading: Boolean = true,            // 首次加载中
    val isRefreshing: Boolean = false,        // 下拉刷新中
    val loadingMore: Boolean = false,       // 加载更多中
    val grids: List<QuoteGrid> = emptyList(),
    val groups: List<QuoteGroup> = emptyList(),
    val activeGridId: String = "",
    val sinceId: String = "",               // 分页游标
    val hasMore: Boolean = false,
)
