/*
 * Holds one feedback entry as decoded from JSON, using the property names unchanged as the JSON
 * keys.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input where any of these keys is
 * absent.
 */
@Serializable
data class FeedbackItem(
    val feedback_id: Long = 0,
    val content: String = "",
    val contact: String? = null,
    val images: List<String> = emptyList(),
    val status: Int = 0,
    val admin_reply: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val client_from: String? = null,
    val client_version: String? = null,
    val handled_at: String? = null
)
