/*
 * Sets a shared Compose state to the captured order when invoked, so any reader of
 * pendingReceiptState sees this order as pending receipt.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData

internal class OrderCardPendingReceipt(
    private val order: TradeOrderData,
    private val pendingReceiptState: MutableState<TradeOrderData?>
) : () -> Unit {
    override fun invoke() {
        pendingReceiptState.value = order
    }
}
