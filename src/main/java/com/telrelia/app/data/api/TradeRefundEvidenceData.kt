/*
 * Serializable refund evidence entry with submitter, role, text, images and time; missing keys
 * take the defaults.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeRefundEvidenceData(
    val evidence_id: Long = 0,
    val user_id: Int = 0,
    val role: Int = 0,
    val role_text: String = "",
    val content: String = "",
    val images: List<String> = emptyList(),
    val created_at: String? = null
)
