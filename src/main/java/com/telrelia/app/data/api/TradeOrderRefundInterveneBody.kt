/*
 * Same fields as the evidence body, except that the text is named reason, not content.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundInterveneBody(
    val reason: String? = null,
    val images: List<String>? = null,
    val refund_id: Long = 0,
    val expected_updated_at: String? = null,
)
