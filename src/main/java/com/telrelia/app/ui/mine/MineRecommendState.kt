/*
 * Immutable feed snapshot with separate loading, refreshing and load-more flags, a string paging
 * cursor, and a nullable error.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.IndexInformationItem

data class MineRecommendState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val items: List<IndexInformationItem> = emptyList(),
    val sinceId: String = "",
    val hasMore: Boolean = true,
    val infoType: Int = 0,
    val error: String? = null,
)
