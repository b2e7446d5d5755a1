/*
 * Serializable body where only amount is required; other fields default to null or zero.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundBody(
    val amount: Double,
    val reason: String? = null,
    val images: List<String>? = null,
    val refund_id: Long = 0,
    val expected_updated_at: String? = null,
)
