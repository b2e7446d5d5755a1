/*
 * One company row of the company directory, search results and browse history: name, cover,
 * address and coordinates, the viewer's favorite flag and a few of its listings. Every field has a
 * default, so missing keys still decode.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyListItem(
    val company_id: Int = 0,
    val company_name: String = "",
    val cover_url: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val is_favor: Int = 0,
    val items: List<CompanyListInfoItem> = emptyList()
)
