/*
 * Holds one search response as three sections, each of which defaults to empty when omitted.
 */
package com.telrelia.app.data.api

/** 单次搜索接口的三个板块数据。 */
data class SearchPageData(
    val information: SearchSection<IndexInformationItem> = SearchSection(),
    val company: SearchSection<CompanyListItem> = SearchSection(),
    val priceFutures: SearchSection<QuoteListItem> = SearchSection()
) {
    /**
     * Checks items only, so a section that has a sinceId but no items still counts as empty.
     */
    fun hasAnyItems(): Boolean {
        return information.items.isNotEmpty() ||
            company.items.isNotEmpty() ||
            priceFutures.items.isNotEmpty()
    }
}
