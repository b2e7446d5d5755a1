/*
 * Packs everything handleRefund needs for one order into a no-argument handler, so a card can
 * start refund handling with a plain click.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import kotlinx.coroutines.CoroutineScope

internal class OrderCardHandleRefund(
    private val order: TradeOrderData,
    private val scope: CoroutineScope,
    private val vm: OrderListViewModel,
    private val onOpenRefundDetail: (Long, Long) -> Unit,
    private val refundPickOrderState: MutableState<TradeOrderData?>,
    private val refundPickListState: MutableState<List<TradeRefundListItem>>
) : () -> Unit {
    override fun invoke() {
        // The scope, view model, detail callback and both refund-pick states pass through
        // unchanged, with the order last, in handleRefund's parameter order.
        handleRefund(
            scope,
            vm,
            onOpenRefundDetail,
            refundPickOrderState,
            refundPickListState,
            order
        )
    }
}
