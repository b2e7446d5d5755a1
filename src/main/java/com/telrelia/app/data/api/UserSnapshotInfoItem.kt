/*
 * Serializable data holding one entry's id, title, cover images, price range, type number and
 * update text.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only info_id is required; other absent keys decode to their defaults.
 */
@Serializable
data class UserSnapshotInfoItem(
    val info_id: Int,
    val title: String = "",
    val cover_url: String? = null,
    val video_cover_urls: List<String>? = null,  // 视频封面快照
    val price_max: Double? = null,
    val price_min: Double? = null,
    val info_type: Int = 0,
    val updated_at: String = ""
)
