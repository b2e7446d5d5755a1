package com.telrelia.app.media

/** Result of uploading a local file — URL and optional cover URL. */
data class UploadedMedia(
    val url: String,
    val coverUrl: String = ""
)
