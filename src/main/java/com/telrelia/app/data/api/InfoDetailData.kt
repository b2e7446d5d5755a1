/*
 * Holds one info item's detail as a kotlinx-serializable record, nesting the user and optional
 * company types alongside media URL lists, category lists and price-range fields.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only user, info_id, info_type and title lack defaults, so JSON missing any of them fails to
 * decode; every other absent key falls back to null, zero or an empty category list.
 */
@Serializable
data class InfoDetailData(
    val is_favor: Int = 0,
    val user: InfoDetailUser,
    val company: InfoDetailCompany? = null,
    val info_id: Int,
    val info_type: Int,
    val title: String,
    val desc: String? = null,
    val image_urls: List<String>? = null,
    val cover_url: String? = null,
    val video_urls: List<String>? = null,
    val video_cover_urls: List<String>? = null,
    val category_ids: List<Int> = emptyList(),
    val category_names: List<String>? = null,
    val quantity: Double? = null,
    val price_max: Double? = null,
    val price_min: Double? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val views: Int? = null,
    val completed_order_count: Int = 0
)
