/*
 * Holds one browse-history entry decoded with kotlinx.serialization; because every field has a
 * default, a missing JSON key yields zero, empty, false or null instead of an error.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BrowseHistoryItem(
    val browse_type: Int = 0,
    val item_id: Int = 0,
    val info_id: Int = 0,
    val company_id: Int = 0,
    val user_id: Int = 0,
    val title: String = "",
    val cover_url: String? = null,
    val video_cover_urls: List<String>? = null,
    val price_max: Double? = null,
    val price_min: Double? = null,
    val info_type: Int = 0,
    val status: Int = 0,
    val is_deleted: Boolean = false,
    val browsed_at: String = "",
    val browse_date: String = "",
    val company: CompanyListItem? = null
)
