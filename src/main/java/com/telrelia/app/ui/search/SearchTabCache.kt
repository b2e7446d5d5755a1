/*
 * Holds one search tab's information, company and quote results, each list paired with its own
 * since-id cursor, plus a loaded flag.
 */
package com.telrelia.app.ui.search

import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.QuoteListItem

/**
 * Kept per tab by SearchResultViewModel; the defaults describe an unloaded tab with no items.
 */
internal data class SearchTabCache(
    val loaded: Boolean = false,
    val infoItems: List<IndexInformationItem> = emptyList(),
    val companyItems: List<CompanyListItem> = emptyList(),
    val quoteItems: List<QuoteListItem> = emptyList(),
    val infoSinceId: String = "",
    val companySinceId: String = "",
    val quoteSinceId: String = ""
)
