/*
 * Holds the home screen's state: loading and refresh flags, the feed items and categories, the
 * active section and filters, and the paging cursor. The defaults describe a first load in
 * progress with no items, and more pages are assumed.
 */
package com.telrelia.app.ui.home

import com.telrelia.app.data.api.IndexCategory
import com.telrelia.app.data.api.IndexHomeAds
import com.telrelia.app.data.api.IndexInformationItem

data class HomeUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    /** Set after the first home list request finishes. */
    val initialLoadComplete: Boolean = false,
    /** True after feed has been shown at least once. */
    val feedDisplayedOnce: Boolean = false,
    val error: String? = null,
    val categories: List<IndexCategory> = emptyList(),
    /** 信息流条目 */
    val items: List<IndexInformationItem> = emptyList(),
    val mainSection: MainSection = MainSection.Home,
    val activeCategoryId: Int? = null,
    /** 0=默认 */
    val infoType: Int = 0,
    val hotMode: Boolean = false,
    /** 加载更多游标 */
    val sinceId: String = "",
    val hasMore: Boolean = true,
    /** 头像 */
    val headerAvatar: String? = null,
    val indexAds: IndexHomeAds = IndexHomeAds(),
)
