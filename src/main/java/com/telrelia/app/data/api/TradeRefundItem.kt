package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

// 退款项
@Serializable
data class TradeRefundItem(
    val refund_id: Long = 0,
    val refund_no: String = "",
    val amount: Double = 0.0,
    val requested_amount: Double = 0.0,
    val reason: String = "",
    val images: List<String> = emptyList(),
    val status: Int = 0,
    val status_text: String = "",
    val reject_reason: String = "",
    val reject_images: List<String> = emptyList(),
    val admin_remark: String = "",
    val admin_id: Int? = null,
    val admin_decision: Int = 0,
    val intervene_reason: String = "",
    val intervened_by: Int = 0,
    val requested_at: String? = null,
    val updated_at: String? = null,
    val seller_decided_at: String? = null,
    val intervened_at: String? = null,
    val user_process_deadline: String? = null,
    val stage_deadline: String? = null
)
