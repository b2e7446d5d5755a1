/*
 * Holds one immutable snapshot of the search screen: the query, the tab, an optional city filter,
 * loading flags, and separate result lists and paging cursors for information, companies and
 * quotes. Derived properties read the tab from searchType and decide whether anything is shown and
 * whether another page can be requested.
 */
package com.telrelia.app.ui.search

import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.QuoteListItem
import com.telrelia.app.data.api.hasSearchNextPage

/**
 * Defaults describe the first load: the All tab, no city, loading set, and empty lists and
 * cursors.
 */
data class SearchResultUiState(
    val query: String = "",
    val searchType: Int = SearchCategory.All.routeType,
    val cityCode: Long? = null,
    val cityName: String = "",
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val infoItems: List<IndexInformationItem> = emptyList(),
    val companyItems: List<CompanyListItem> = emptyList(),
    val quoteItems: List<QuoteListItem> = emptyList(),
    val infoSinceId: String = "",
    val companySinceId: String = "",
    val quoteSinceId: String = "",
) {
    val category: SearchCategory
        get() = SearchCategory.fromRouteType(searchType)

    val isAllTab: Boolean
        get() = category == SearchCategory.All

    val hasCity: Boolean
        get() = SearchCategory.hasCityFilter(cityCode)

    // Quotes only count when no city filter is active.
    val hasItems: Boolean
        get() = infoItems.isNotEmpty() ||
            companyItems.isNotEmpty() ||
            (!hasCity && quoteItems.isNotEmpty())

    /**
     * Unlike hasItems, the Quote tab counts quote items even when a city filter is set.
     */
    val hasItemsForCurrentCategory: Boolean
        get() = when (category) {
            SearchCategory.All -> hasItems
            SearchCategory.SupplyDemand -> infoItems.isNotEmpty()
            SearchCategory.Company -> companyItems.isNotEmpty()
            SearchCategory.Quote -> quoteItems.isNotEmpty()
        }

    /**
     * The All tab never pages further, while each other tab asks its own since-id cursor through
     * hasSearchNextPage.
     */
    fun hasMoreFor(category: SearchCategory): Boolean = when (category) {
        SearchCategory.All -> false
        SearchCategory.SupplyDemand -> hasSearchNextPage(infoSinceId)
        SearchCategory.Company -> hasSearchNextPage(companySinceId)
        SearchCategory.Quote -> hasSearchNextPage(quoteSinceId)
    }
}
