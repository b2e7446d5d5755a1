/*
 * Groups refund reasons under a goods status; absent fields deserialize to empty defaults.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundReasonByGoods(
    val goods_status: String = "",
    val groups: List<TradeOrderRefundReasonGroup> = emptyList(),
)
