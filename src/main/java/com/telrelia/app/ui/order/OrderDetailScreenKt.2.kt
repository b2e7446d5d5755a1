/*
 * Holds the click and callback handlers of the order detail screen, each of which first lowers one
 * dialog's visibility flag and then does its follow-up work. Most handlers pass a deferred
 * repository call and a success message to the shared act routine, together with the screen's
 * whole set of MutableState holders, so every status change goes through one path. The refund
 * confirmation is a two-step chain: dismissAndOpenConfirm raises the flag that closeDialog89 and
 * startRefundJob later lower. startRefundJob guards its coroutine launch with a busy flag, so a
 * repeated click cannot start a second refund job.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.CreateTradeOrderResponseData
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.OrderPayBillHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click and callback handlers of the order detail screen that close dialogs, open payment,
// and start the refund and order-status actions.

private fun dismissThenAction(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    // The flag is lowered before the action runs, so the dialog is already hidden even if the
    // action throws.
    setDialogFlag65(dialogOpen, false)
    action()
}

private fun dismissThenRun(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    // Same order as dismissThenAction: hide the dialog, then run the caller's action.
    setDialogFlag65(dialogOpen, false)
    action()
}

private fun openPayBill(data: TradeOrderData?, dialogOpen: MutableState<Boolean>, context: Context) {
    // The dialog closes even when there is no order data to pay for.
    setDialogFlag65(dialogOpen, false)
    if (data == null) return
    // The last argument is true only when paid_amount is strictly positive, so 0.0 counts as
    // unpaid. A non-null result from open is shown with AppToast.show, and a null result shows
    // nothing.
    OrderPayBillHelper.open(context, data.pay_channel, data.pay_trade_no, data.paid_amount > 0.0)?.let(AppToast::show)
}

private fun dismissAndOpenConfirm(dialogOpen: MutableState<Boolean>, confirmOpen: MutableState<Boolean>) {
    // Swaps one dialog for another. setDialogFlag89 raises the confirmation flag that
    // closeDialog89 and startRefundJob lower again.
    setDialogFlag65(dialogOpen, false)
    setDialogFlag89(confirmOpen, true)
}

private fun dismissManageThenAction(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    // Uses setDialogFlag68, so this closes a different dialog from the one dismissThenAction
    // closes.
    setDialogFlag68(dialogOpen, false)
    action()
}

private fun confirmManageRefund(
    data: TradeOrderData,
    dialogOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: OrderRepository,
    onRefund: (String, Long) -> Unit,
    orderState: MutableState<TradeOrderData?>,
    refundList: MutableState<List<TradeRefundListItem>>
) {
    // The dialog is hidden before handleManageRefund starts, so the dialog cannot be confirmed
    // twice while that work runs.
    setDialogFlag68(dialogOpen, false)
    handleManageRefund(scope, repository, onRefund, orderState, refundList, data)
}

private fun dismissManage(dialogOpen: MutableState<Boolean>) {
    setDialogFlag68(dialogOpen, false)
}

private fun submitRefund(onRefund: (String, Long) -> Unit, data: TradeOrderData, orderState: MutableState<TradeOrderData?>, refundList: MutableState<List<TradeRefundListItem>>, tradeId: Long) {
    // The order and refund list are cleared before onRefund runs. The key still comes from the
    // data argument, so clearing orderState does not affect it.
    setOrderState(orderState, null)
    setRefundList(refundList, emptyList())
    // onRefund receives the key built by orderKey from the current order, plus the trade id.
    onRefund(orderKey(data), tradeId)
}

/**
 * Clears the order and refund list like submitRefund does, but starts no refund.
 */
private fun clearRefund(orderState: MutableState<TradeOrderData?>, refundList: MutableState<List<TradeRefundListItem>>) {
    setOrderState(orderState, null)
    setRefundList(refundList, emptyList())
}

private fun closeDialog71(dialogOpen: MutableState<Boolean>) {
    // Closes the dialog without acting, leaving the order state untouched.
    setDialogFlag71(dialogOpen, false)
}

private fun closeOrderAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    scope: CoroutineScope,
    act: MutableState<Boolean>,
    isOrderOpenState: MutableState<Boolean>,
    blockPosition: MutableState<String?>,
    onOrderChanged: () -> Unit,
    payFailSignal: MutableState<Boolean>,
    payCancelSignal: MutableState<Boolean>,
    selectedProvider: MutableState<PaymentProvider?>,
    creatingState: MutableState<String?>,
    orderState: MutableState<TradeOrderData?>,
    createOrderState: MutableState<CreateTradeOrderResponseData?>,
    submittedPayTradeNoState: MutableState<String?>,
    refundList: MutableState<List<TradeRefundListItem>>,
    errorState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>
) {
    // The dialog is closed first, then act gets the repository call as a lambda, so the close
    // request only runs when act invokes it.
    setDialogFlag71(dialogOpen, false)
    act(scope, act, isOrderOpenState, blockPosition, repository, onOrderChanged, payFailSignal, payCancelSignal, tradeId,
        selectedProvider, creatingState, orderState, createOrderState, submittedPayTradeNoState, refundList, errorState,
        successMessageState, refreshingState, { closeOrderAction(repository, tradeId) }, "\u4ea4\u6613\u5df2\u5173\u95ed")
}

private fun closeDialog74(dialogOpen: MutableState<Boolean>) {
    // Cancels the delivery dialog and starts no action.
    setDialogFlag74(dialogOpen, false)
}

private fun deliverAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    scope: CoroutineScope,
    act: MutableState<Boolean>,
    isOrderOpenState: MutableState<Boolean>,
    blockPosition: MutableState<String?>,
    onOrderChanged: () -> Unit,
    payFailSignal: MutableState<Boolean>,
    payCancelSignal: MutableState<Boolean>,
    selectedProvider: MutableState<PaymentProvider?>,
    creatingState: MutableState<String?>,
    orderState: MutableState<TradeOrderData?>,
    createOrderState: MutableState<CreateTradeOrderResponseData?>,
    submittedPayTradeNoState: MutableState<String?>,
    refundList: MutableState<List<TradeRefundListItem>>,
    errorState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>,
    plate: String
) {
    // plate is captured in the lambda, so deliverOrderAction receives the value given at click
    // time.
    setDialogFlag74(dialogOpen, false)
    act(scope, act, isOrderOpenState, blockPosition, repository, onOrderChanged, payFailSignal, payCancelSignal, tradeId,
        selectedProvider, creatingState, orderState, createOrderState, submittedPayTradeNoState, refundList, errorState,
        successMessageState, refreshingState, { deliverOrderAction(repository, tradeId, plate) }, "\u5df2\u53d1\u8d27")
}

private fun closeDialog77(dialogOpen: MutableState<Boolean>) {
    // Cancels the receipt dialog and starts no action.
    setDialogFlag77(dialogOpen, false)
}

private fun receiveAndAct(
    data: TradeOrderData,
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    scope: CoroutineScope,
    act: MutableState<Boolean>,
    isOrderOpenState: MutableState<Boolean>,
    blockPosition: MutableState<String?>,
    onOrderChanged: () -> Unit,
    payFailSignal: MutableState<Boolean>,
    payCancelSignal: MutableState<Boolean>,
    selectedProvider: MutableState<PaymentProvider?>,
    creatingState: MutableState<String?>,
    orderState: MutableState<TradeOrderData?>,
    createOrderState: MutableState<CreateTradeOrderResponseData?>,
    submittedPayTradeNoState: MutableState<String?>,
    refundList: MutableState<List<TradeRefundListItem>>,
    errorState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>
) {
    setDialogFlag77(dialogOpen, false)
    act(scope, act, isOrderOpenState, blockPosition, repository, onOrderChanged, payFailSignal, payCancelSignal, tradeId,
        selectedProvider, creatingState, orderState, createOrderState, submittedPayTradeNoState, refundList, errorState,
        successMessageState, refreshingState, { receiveOrderAction(repository, tradeId) }, if (data.delivery_type == 1) "已确认取到货，货款将分账给卖家" else "已确认到货，货款将分账给卖家")
}

private fun closeDialog80(dialogOpen: MutableState<Boolean>) {
    // Cancels the agree-refund dialog and starts no action.
    setDialogFlag80(dialogOpen, false)
}

private fun agreeRefundAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    data: TradeOrderData,
    scope: CoroutineScope,
    act: MutableState<Boolean>,
    isOrderOpenState: MutableState<Boolean>,
    blockPosition: MutableState<String?>,
    onOrderChanged: () -> Unit,
    payFailSignal: MutableState<Boolean>,
    payCancelSignal: MutableState<Boolean>,
    selectedProvider: MutableState<PaymentProvider?>,
    creatingState: MutableState<String?>,
    orderState: MutableState<TradeOrderData?>,
    createOrderState: MutableState<CreateTradeOrderResponseData?>,
    submittedPayTradeNoState: MutableState<String?>,
    refundList: MutableState<List<TradeRefundListItem>>,
    errorState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>
) {
    setDialogFlag80(dialogOpen, false)
    act(scope, act, isOrderOpenState, blockPosition, repository, onOrderChanged, payFailSignal, payCancelSignal, tradeId,
        selectedProvider, creatingState, orderState, createOrderState, submittedPayTradeNoState, refundList, errorState,
        successMessageState, refreshingState, { agreeRefundAction(repository, tradeId, data) }, "已同意退款", allowSevenRefund = true)
}

private fun closeDialog86(dialogOpen: MutableState<Boolean>) {
    // Cancels the revoke-refund dialog and starts no action.
    setDialogFlag86(dialogOpen, false)
}

private fun revokeRefundAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    data: TradeOrderData,
    scope: CoroutineScope,
    act: MutableState<Boolean>,
    isOrderOpenState: MutableState<Boolean>,
    blockPosition: MutableState<String?>,
    onOrderChanged: () -> Unit,
    payFailSignal: MutableState<Boolean>,
    payCancelSignal: MutableState<Boolean>,
    selectedProvider: MutableState<PaymentProvider?>,
    creatingState: MutableState<String?>,
    orderState: MutableState<TradeOrderData?>,
    createOrderState: MutableState<CreateTradeOrderResponseData?>,
    submittedPayTradeNoState: MutableState<String?>,
    refundList: MutableState<List<TradeRefundListItem>>,
    errorState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>
) {
    setDialogFlag86(dialogOpen, false)
    // The same data object goes into revokeRefundAction that the caller held when the dialog was
    // confirmed.
    act(scope, act, isOrderOpenState, blockPosition, repository, onOrderChanged, payFailSignal, payCancelSignal, tradeId,
        selectedProvider, creatingState, orderState, createOrderState, submittedPayTradeNoState, refundList, errorState,
        successMessageState, refreshingState, { revokeRefundAction(repository, tradeId, data) }, "已撤销退款")
}

private fun closeDialog83(dialogOpen: MutableState<Boolean>) {
    // Cancels the confirm-receipt-and-refund dialog and starts no action.
    setDialogFlag83(dialogOpen, false)
}

private fun confirmReceiptRefundAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    data: TradeOrderData,
    scope: CoroutineScope,
    act: MutableState<Boolean>,
    isOrderOpenState: MutableState<Boolean>,
    blockPosition: MutableState<String?>,
    onOrderChanged: () -> Unit,
    payFailSignal: MutableState<Boolean>,
    payCancelSignal: MutableState<Boolean>,
    selectedProvider: MutableState<PaymentProvider?>,
    creatingState: MutableState<String?>,
    orderState: MutableState<TradeOrderData?>,
    createOrderState: MutableState<CreateTradeOrderResponseData?>,
    submittedPayTradeNoState: MutableState<String?>,
    refundList: MutableState<List<TradeRefundListItem>>,
    errorState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>
) {
    setDialogFlag83(dialogOpen, false)
    // Passes allowSevenRefund = true, as agreeRefundAndAct does.
    act(scope, act, isOrderOpenState, blockPosition, repository, onOrderChanged, payFailSignal, payCancelSignal, tradeId,
        selectedProvider, creatingState, orderState, createOrderState, submittedPayTradeNoState, refundList, errorState,
        successMessageState, refreshingState, { confirmReceiptRefundAction(repository, tradeId, data) }, "已确认收货并退款", allowSevenRefund = true)
}

private fun closeDialog89(dialogOpen: MutableState<Boolean>) {
    // Lowers the confirmation flag that dismissAndOpenConfirm raised, and starts no refund.
    setDialogFlag89(dialogOpen, false)
}

private fun startRefundJob(scope: CoroutineScope, dialogOpen: MutableState<Boolean>, act: MutableState<Boolean>, repository: OrderRepository, tradeId: Long, onRefundSuccess: () -> Unit) {
    // The confirmation dialog closes even when a running job causes the click to be ignored.
    setDialogFlag89(dialogOpen, false)
    // Ignore the click while a previous job is still running.
    if (getDialogFlag35(act)) return
    // The busy flag is set before launch, so a second click that arrives before the coroutine
    // starts still sees it and returns early.
    setDialogFlag36(act, true)
    // refundJobAction builds the coroutine body and receives the same busy flag along with
    // onRefundSuccess.
    scope.launch(block = refundJobAction(repository, tradeId, onRefundSuccess, act))
}
