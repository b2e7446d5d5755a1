/*
 * Serializable company item with title, optional cover images and price range; info_id is
 * required, and any other absent field decodes to its default.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanySnapshotItem(
    val info_id: Int,
    val title: String = "",
    val cover_url: String? = null,
    val video_cover_urls: List<String>? = null,
    val price_min: Double? = null,
    val price_max: Double? = null
)
