/*
 * File-private serializable block of CompanyListItem entries plus since_id; missing keys take
 * defaults.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
private data class SearchCompanyBlock(
    val items: List<CompanyListItem> = emptyList(),
    val since_id: String = "",
)
