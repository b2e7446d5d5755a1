/*
 * Holds one published listing's editable fields, decoded from JSON by kotlinx.serialization, with
 * its media URLs, category and city IDs, a price range and a quantity.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PublishInfoEditDetail(
    val info_id: Int = 0,
    val info_type: Int = 0,
    val title: String = "",
    val desc: String? = null,
    val image_urls: List<String> = emptyList(),
    val cover_url: String? = null,
    val video_urls: List<String> = emptyList(),
    val video_cover_urls: List<String> = emptyList(),
    val category_ids: List<Int> = emptyList(),
    val quantity: Double? = null,
    val price_max: Double? = null,
    val price_min: Double? = null,
    val updated_at: String? = null,
    val city_codes: List<Long> = emptyList(),
    val city_names: List<String> = emptyList(),
    val company_id: Int = 0
)
