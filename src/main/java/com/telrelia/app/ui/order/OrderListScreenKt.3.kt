/*
 * Builds the order list's lazy content and the handlers behind its action sheet and confirmation
 * dialogs. Each sheet or dialog is driven by a MutableState that holds the order it targets. Every
 * handler first sets its target back to null and then does its work. Confirm handlers pass the
 * order to OrderListViewModel.act, or to remove for deletion, together with a toast text and a
 * lambda that runs the matching model call keyed by orderKey. The refund handlers also reset the
 * loaded refund items to an empty list.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.waterfallListFooter
import com.telrelia.app.util.OrderPayBillHelper
import kotlinx.coroutines.CoroutineScope

// Lazy list content of the order list and the click handlers for the order actions.
private fun LazyListScope.orderListContent(
    orders: List<TradeOrderData>,
    canLoadMore: Boolean,
    loadingMore: Boolean,
    model: OrderListViewModel,
    onDetail: (Long) -> Unit,
    onPay: (Long) -> Unit,
    onShip: (Long) -> Unit,
    onReceive: (Long) -> Unit,
    onClose: (Long) -> Unit,
    scope: CoroutineScope,
    onRefund: (Long, Long) -> Unit,
    busyId: MutableLongState,
    parkT: MutableState<TradeOrderData?>,
    shipT: MutableState<TradeOrderData?>,
    recvT: MutableState<TradeOrderData?>,
    closeT: MutableState<TradeOrderData?>,
    delT: MutableState<TradeOrderData?>,
    detailT: MutableState<TradeOrderData?>,
) {
    // Zero-height leading item, so the order cards are never the first entry of the list.
    item { Spacer(Modifier.height(0.dp)) }

    // Compose needs item keys that are unique within the list; an order whose orderKey is 0 or
    // negative gets its hashCode as its key instead.
    items(
        items = orders,
        // Orders without a positive key fall back to their hash code.
        key = { item -> orderKey(item).takeIf { it > 0 } ?: item.hashCode().toLong() },
    ) { item ->
        OrderCard(
            item,
            model,
            onDetail,
            onPay,
            onShip,
            onReceive,
            onClose,
            scope,
            onRefund,
            busyId,
            parkT,
            shipT,
            recvT,
            closeT,
            delT,
            detailT,
        )
    }

    // The footer is told whether any orders exist, alongside the paging flags.
    waterfallListFooter(canLoadMore, loadingMore, orders.isNotEmpty())
}

/**
 * The sheet target is cleared before the helper opens the bill, and the flag tells the helper
 * whether any amount was paid. A non-null result from the helper is shown as a toast; null shows
 * nothing.
 */
private fun onPayBillClick(context: Context, data: TradeOrderData, sheetTarget: MutableState<TradeOrderData?>) {
    sheetTarget.value = null
    val message = OrderPayBillHelper.open(
        context,
        data.pay_channel,
        data.pay_trade_no,
        data.paid_amount > 0.0,
    )
    if (message != null) {
        AppToast.show(message)
    }
}

/**
 * Clears the sheet and then hands off to openContact, which also gets busyId to track the order in
 * progress.
 */
private fun onContactClick(
    data: TradeOrderData,
    sheetTarget: MutableState<TradeOrderData?>,
    model: OrderListViewModel,
    scope: CoroutineScope,
    busyId: MutableLongState,
    onContact: (Long) -> Unit,
) {
    sheetTarget.value = null
    openContact(model, scope, busyId, onContact, data)
}

// Closes the action sheet and asks for delete confirmation.
private fun onDeleteFromSheet(
    data: TradeOrderData,
    sheetTarget: MutableState<TradeOrderData?>,
    deleteTarget: MutableState<TradeOrderData?>,
) {
    sheetTarget.value = null
    deleteTarget.value = data
}

private fun onDismissSheet(sheetTarget: MutableState<TradeOrderData?>) {
    sheetTarget.value = null
}

/**
 * Both refund states are reset before onRefund runs, which receives the order's key and the value
 * chosen in the dialog.
 */
private fun onRefundConfirm(
    onRefund: (Long, Long) -> Unit,
    data: TradeOrderData,
    refundTarget: MutableState<TradeOrderData?>,
    refundItems: MutableState<List<TradeRefundListItem>>,
    value: Long,
) {
    refundTarget.value = null
    refundItems.value = emptyList()
    onRefund(orderKey(data), value)
}

private fun onRefundDismiss(
    refundTarget: MutableState<TradeOrderData?>,
    refundItems: MutableState<List<TradeRefundListItem>>,
) {
    refundTarget.value = null
    refundItems.value = emptyList()
}

private fun onCloseDismiss(closeTarget: MutableState<TradeOrderData?>) {
    closeTarget.value = null
}

private fun onCloseConfirm(
    model: OrderListViewModel,
    data: TradeOrderData,
    closeTarget: MutableState<TradeOrderData?>,
    tabIndex: MutableIntState,
) {
    closeTarget.value = null
    // The tab index is read when the user confirms and passed to act along with the toast text.
    model.act(data, tabIndex.intValue, "交易已关闭") {
        model.closeOrder(orderKey(data))
    }
}

private fun onShipDismiss(shipTarget: MutableState<TradeOrderData?>) {
    shipTarget.value = null
}

private fun onShipConfirm(
    model: OrderListViewModel,
    data: TradeOrderData,
    shipTarget: MutableState<TradeOrderData?>,
    tabIndex: MutableIntState,
    plate: String,
) {
    shipTarget.value = null
    // The plate string entered in the dialog goes unchanged to shipOrder.
    model.act(data, tabIndex.intValue, "已发货") {
        model.shipOrder(orderKey(data), plate)
    }
}

private fun onReceiveDismiss(receiveTarget: MutableState<TradeOrderData?>) {
    receiveTarget.value = null
}

private fun onReceiveConfirm(
    data: TradeOrderData,
    model: OrderListViewModel,
    receiveTarget: MutableState<TradeOrderData?>,
    tabIndex: MutableIntState,
) {
    receiveTarget.value = null
    // Delivery type 1 is self pickup.
    val message = if (data.delivery_type == 1) {
        "已确认取到货，货款将分账给卖家"
    } else {
        "已确认到货，货款将分账给卖家"
    }
    // For example, delivery_type 1 uses the pickup text, and any other value, such as 2, uses the
    // arrival text.
    model.act(data, tabIndex.intValue, message) {
        model.confirmReceipt(orderKey(data))
    }
}

private fun onDeleteDismiss(deleteTarget: MutableState<TradeOrderData?>) {
    deleteTarget.value = null
}

private fun onDeleteConfirm(
    model: OrderListViewModel,
    data: TradeOrderData,
    deleteTarget: MutableState<TradeOrderData?>,
) {
    deleteTarget.value = null
    // Deletion goes through remove rather than act and takes no tab index. orderKey is evaluated
    // again inside the lambda when it runs.
    model.remove(orderKey(data), "已删除") {
        model.deleteOrder(orderKey(data))
    }
}
