/*
 * Immutable screen state for a paged list of published items, holding filter choices, company and
 * category options, and paging position together.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.api.MyPublishCategoryItem
import com.telrelia.app.data.api.MyPublishItem

/**
 * The defaults describe the first load: loading is true, hasMore is true and sinceId is empty,
 * while the single id-0 category sits at the default selectedCategoryIndex of 0.
 */
data class MyPublishUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
    val items: List<MyPublishItem> = emptyList(),
    val filter: MyPublishFilter = MyPublishFilter.All,
    val categories: List<MyPublishCategoryItem> = listOf(MyPublishCategoryItem(0, "全部")),
    val selectedCategoryIndex: Int = 0,
    val selectedCategoryId: Int? = null,
    val infoTypeFilter: Int? = null,
    val companies: List<MyCompanyItem> = emptyList(),
    val companyFilterId: Int? = null,
    val keywordInput: String = "",
    val keyword: String = "",
    val sinceId: String = "",
    val hasMore: Boolean = true
)
