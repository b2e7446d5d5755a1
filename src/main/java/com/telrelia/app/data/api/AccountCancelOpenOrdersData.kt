/*
 * Serializable payload of an open-order count and order counts, both defaulting when absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AccountCancelOpenOrdersData(
    val open_order_count: Int = 0,
    val counts: TradeOrderCountsData = TradeOrderCountsData(),
)
