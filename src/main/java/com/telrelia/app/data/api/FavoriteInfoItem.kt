/*
 * Holds one favorited entry decoded by kotlinx.serialization; defaults let absent keys decode
 * without error.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Snake_case property names serve as the serialized keys, since nothing renames them.
 */
@Serializable
data class FavoriteInfoItem(
    val info_id: Int = 0,
    val title: String = "",
    val cover_url: String? = null,
    val video_cover_urls: List<String>? = null,
    val price_max: Double? = null,
    val price_min: Double? = null,
    val updated_at: String? = null,
    val favor_created_at: String? = null,
    val info_type: Int? = null,
    val company: IndexCompany? = null,
)
