/*
 * Sets a shared Compose state to the captured order when invoked, so any reader of
 * pendingShipState sees this order as pending shipment.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData

internal class OrderCardPendingShip(
    private val order: TradeOrderData,
    private val pendingShipState: MutableState<TradeOrderData?>
) : () -> Unit {
    override fun invoke() {
        pendingShipState.value = order
    }
}
