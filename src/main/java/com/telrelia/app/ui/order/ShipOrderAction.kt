/*
 * Wraps shipping one order as a suspend action that sends its key and an optional plate to the
 * repository and returns the updated order.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData

/**
 * A plate such as "A 1" is sent exactly as given, spaces included; it is not trimmed.
 */
internal class ShipOrderAction(
    private val vm: OrderListViewModel,
    private val target: TradeOrderData,
    private val plate: String
) : suspend () -> TradeOrderData {
    // A blank plate is sent as no plate at all.
    override suspend fun invoke(): TradeOrderData = vm.repository.ship(
        target.orderKey(),
        plate.ifBlank { null }
    )
}
