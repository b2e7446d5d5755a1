/*
 * Serializable body carrying evidence text and image strings for a refund; every field has a
 * default, refund_id being zero.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundEvidenceBody(
    val content: String? = null,
    val images: List<String>? = null,
    val refund_id: Long = 0,
    val expected_updated_at: String? = null,
)
