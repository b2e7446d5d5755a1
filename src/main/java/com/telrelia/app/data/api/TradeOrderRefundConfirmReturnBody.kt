/*
 * Serializable body whose two fields default to zero and null when omitted.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundConfirmReturnBody(
    val refund_id: Long = 0,
    val expected_updated_at: String? = null,
)
