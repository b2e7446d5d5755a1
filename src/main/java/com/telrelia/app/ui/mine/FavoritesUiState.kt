/*
 * Immutable favorites screen snapshot: three per-type result lists, a string cursor with a
 * more-results flag for paging, and a set of integer ids for batch selection.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.FavoriteCompanyItem
import com.telrelia.app.data.api.FavoriteInfoItem
import com.telrelia.app.data.api.FavoriteUserItem

/**
 * Defaults describe a first load in progress: loading and hasMore true, cursor and lists empty,
 * nothing selected.
 */
data class FavoritesUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
    /** The first page failed; the empty list offers a retry. */
    val error: Boolean = false,
    val favoriteType: Int = 0,
    val keywordInput: String = "",
    val keyword: String = "",
    val infoItems: List<FavoriteInfoItem> = emptyList(),
    val companyItems: List<FavoriteCompanyItem> = emptyList(),
    val userItems: List<FavoriteUserItem> = emptyList(),
    val sinceId: String = "",
    val hasMore: Boolean = true,
    // 批量管理
    val manageMode: Boolean = false,
    val selectedIds: Set<Int> = emptySet(),
    val batchSubmitting: Boolean = false,
)
