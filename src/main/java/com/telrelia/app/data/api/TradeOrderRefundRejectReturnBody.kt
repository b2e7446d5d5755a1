/*
 * Serializable data for rejecting a refund return; every field has a default, with refund_id zero.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundRejectReturnBody(
    val reason: String? = null,
    val content: String? = null,
    val images: List<String>? = null,
    val refund_id: Long = 0,
    val expected_updated_at: String? = null,
)
