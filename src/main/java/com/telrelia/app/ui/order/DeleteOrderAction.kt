/*
 * Wraps deleting one order as a suspend action that calls the repository and returns nothing.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData

internal class DeleteOrderAction(
    private val vm: OrderListViewModel,
    private val target: TradeOrderData
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.repository.delete(target.orderKey())
    }
}
