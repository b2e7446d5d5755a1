/*
 * Serializable record: decoding fails without url, while url_medium and cover_url fall back to
 * null.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadMediaData(
    val url: String,
    val url_medium: String? = null,
    val cover_url: String? = null
)
