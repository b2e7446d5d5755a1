/*
 * Sets a shared Compose state to the captured order when invoked, so any reader of
 * pendingCloseState sees this order as pending close.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData

internal class OrderCardPendingClose(
    private val order: TradeOrderData,
    private val pendingCloseState: MutableState<TradeOrderData?>
) : () -> Unit {
    override fun invoke() {
        pendingCloseState.value = order
    }
}
