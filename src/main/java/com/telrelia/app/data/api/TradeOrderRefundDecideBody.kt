package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 退款申请审核 */
@Serializable
data class TradeOrderRefundDecideBody(
    val agree: Boolean,
    val reason: String? = null,
    val images: List<String>? = null,
    val refund_id: Long = 0L,
    val expected_updated_at: String? = null,
    val expected_amount: Double? = null,
    val expected_reason: String? = null,
    val expected_requested_at: String? = null,
)
