/*
 * Wraps cancelling one order as a suspend action that returns the order the repository sends back.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData

internal class CancelOrderAction(
    private val vm: OrderListViewModel,
    private val target: TradeOrderData
) : suspend () -> TradeOrderData {
    override suspend fun invoke(): TradeOrderData = vm.repository.cancel(target.orderKey())
}
