/*
 * Holds refund choices for serialization; any field missing from input decodes to its empty or
 * preset default.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundOptionsData(
    val goods_statuses: List<String> = emptyList(),
    val other_reason: String = "其它",
    val reason_groups: List<TradeOrderRefundReasonByGoods> = emptyList(),
)
