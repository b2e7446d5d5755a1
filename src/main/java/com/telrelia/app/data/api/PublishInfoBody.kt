/*
 * Holds the JSON body for publishing an info item: type, title and category ids are required,
 * while description, media, price range, quantity, cities and company are optional.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Property names become JSON keys unchanged; optional fields left at null are omitted unless the
 * Json instance enables encodeDefaults.
 */
@Serializable
data class PublishInfoBody(
    val info_type: Int,
    val title: String,
    val desc: String? = null,
    val image_urls: List<String>? = null,
    val cover_url: String? = null,
    val video_urls: List<String>? = null,
    val video_cover_urls: List<String>? = null,
    val category_ids: List<Int>,
    val quantity: Double? = null,
    val price_max: Double? = null,
    val price_min: Double? = null,
    val city_codes: List<Long>? = null,
    val company_id: Int? = null,
)
