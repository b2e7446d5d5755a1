/*
 * Holds per-status order counts decoded from serialized data, each defaulting to 0 when absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderCountsData(
    val pending_confirm: Int = 0,
    val pending_pay: Int = 0,
    val pending_ship: Int = 0,
    val pending_receive: Int = 0,
    val refund: Int = 0,
) {
    /**
     * Labels must match exactly; any unmatched label yields 0, like a missing field.
     */
    fun forLabel(label: String): Int = when (label) {
        "待付款" -> pending_pay
        "待发货" -> pending_ship
        "待收货" -> pending_receive
        "待确认" -> pending_confirm
        "退款/售后" -> refund
        else -> 0
    }
}
