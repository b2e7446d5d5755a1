/*
 * Holds one published listing item as decoded by kotlinx.serialization, whose keys must match
 * these snake_case property names.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only info_id and title must be present; missing optional keys decode to null, or to 0 for
 * info_type, instead of failing.
 */
@Serializable
data class MyPublishItem(
    val info_id: Int,
    val title: String,
    val cover_url: String? = null,
    val video_cover_urls: List<String>? = null,
    val price_max: Double? = null,
    val price_min: Double? = null,
    val user_id: Int? = null,
    val company_id: Int? = null,
    val updated_at: String? = null,
    val status: Int? = null,
    val user_status: Int? = null,
    val company_status: Int? = null,
    val info_type: Int = 0,
    val reject_reason: String? = null
)
