/*
 * Serializable list of CompanyListItem entries with since_id; absent fields default to empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyListData(
    val items: List<CompanyListItem> = emptyList(),
    val since_id: String = ""
)
