/*
 * Holds one listing entry decoded from JSON with kotlinx.serialization; only info_id and title are
 * required, and every other field falls back to its default when missing.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Property names serve as JSON keys, so renaming a property changes the key the decoder expects.
 */
@Serializable
data class IndexInformationItem(
    val info_id: Int,
    val title: String,
    val cover_url: String? = null,
    val video_cover_urls: List<String>? = null,
    val price_max: Double? = null,
    val price_min: Double? = null,
    val quantity: Double? = null,
    val updated_at: String = "",
    val views: Int = 0,
    val info_type: Int = 0,
    val company: IndexCompany? = null,
    val publisher: PublisherInfo? = null
)
