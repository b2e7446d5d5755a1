/*
 * Serializable feedback submission body; only content is required, while contact and images
 * default to null.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmitBody(
    val content: String,
    val contact: String? = null,
    val images: List<String>? = null,
)
