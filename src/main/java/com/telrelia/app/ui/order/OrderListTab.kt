/*
 * A tab in the order list: matches filters orders locally and statusQuery builds the status
 * parameter, both using filterKey first and statuses otherwise.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeDeliveryType
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeOrderStatus

data class OrderListTab(
    val label: String,
    val statuses: List<Int> = emptyList(),
    /** 非空时直接作为 [statusQuery] */
    val filterKey: String? = null,
) {
    fun matches(order: TradeOrderData): Boolean =
        when (filterKey) {
            "pending_ship" ->
                order.status == TradeOrderStatus.PAID.code && order.delivery_type != TradeDeliveryType.PICKUP
            "pending_receive" ->
                order.status == TradeOrderStatus.SHIPPED.code ||
                    (order.status == TradeOrderStatus.PAID.code && order.delivery_type == TradeDeliveryType.PICKUP)
            else ->
                statuses.isEmpty() || order.status in statuses
        }

    val statusQuery: String?
        get() =
            when {
                filterKey != null -> filterKey
                // For example, statuses [1, 2] give "1,2".
                statuses.isEmpty() -> null
                else -> statuses.joinToString(",")
            }
}
