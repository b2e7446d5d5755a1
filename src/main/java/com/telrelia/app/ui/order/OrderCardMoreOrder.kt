/*
 * Sets a shared Compose state to the captured order when invoked, so any reader of moreOrderState
 * sees this order as the selected one.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData

internal class OrderCardMoreOrder(
    private val order: TradeOrderData,
    private val moreOrderState: MutableState<TradeOrderData?>
) : () -> Unit {
    override fun invoke() {
        moreOrderState.value = order
    }
}
