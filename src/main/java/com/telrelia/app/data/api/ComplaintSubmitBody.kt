/*
 * Serializable payload for submitting a complaint; reason, contact and images default to null when
 * not supplied.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ComplaintSubmitBody(
    val target_type: Int,
    val target_id: Long,
    val reason: String? = null,
    val content: String,
    val contact: String? = null,
    val images: List<String>? = null
)
