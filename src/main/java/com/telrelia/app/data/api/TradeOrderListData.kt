/*
 * One page of trade orders with a more-pages flag.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as an empty list and false.
 */
@Serializable
data class TradeOrderListData(
    val list: List<TradeOrderData> = emptyList(),
    val has_more: Boolean = false,
)
