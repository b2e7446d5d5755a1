/*
 * Serializable info item; each field has a default, so keys missing from the input still decode,
 * and both URL fields may be null.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyListInfoItem(
    val info_id: Int = 0,
    val title: String = "",
    val cover_url: String? = null,
    val video_cover_urls: List<String>? = null
)
