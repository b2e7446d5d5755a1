/*
 * Chooses what the refund detail area shows and handles the button callbacks of its dialogs.
 * Loaded data takes priority, then a spinner while loading, then error text. Every callback first
 * sets the dialog's `MutableState<Boolean>` to false, and some then run a passed action. The three
 * confirm triggers resolve an order number and pass a request and a success message to `act`. They
 * also pass the busy, refresh, dismiss and pending-message states that the screen shares with
 * `act`.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.util.OrderPayBillHelper
import kotlinx.coroutines.CoroutineScope

// Refund detail screen: the scrollable refund content, the loading and error states, and the
// callbacks that close dialogs or start refund actions.
@Composable
private fun BoxScope.RefundPullToRefreshContent(
    loadedData: TradeOrderData?,
    onRuleClick: (Int) -> Unit,
    onImageClick: (Int) -> Unit,
    /** 判断是否仍处于加载中状态 */
    isLoading: MutableState<Boolean>,
    /** 加载错误信息 */
    loadError: MutableState<String?>
) {
    // Data is checked before `isLoading`, so a reload while data is present keeps the content on
    // screen instead of the spinner.
    if (loadedData != null) {
        val detail = loadedData
        val scrollState = rememberScrollState()
        // One remembered scroll state covers all four stacked cards, so the hero, rules, progress
        // and info cards scroll together as one column.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
            OrderRefundHero(detail)
            Column(modifier = Modifier) {
                OrderRefundRulesCard(detail, onRuleClick)
                Spacer(modifier = Modifier.height(8.dp))
                OrderRefundProgressCard(detail)
                Spacer(modifier = Modifier.height(8.dp))
                OrderRefundInfoCard(detail, onImageClick)
            }
        }
    } else if (isLoading.value) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        // This branch is reached only when there is no data and loading has finished. A null error
        // falls back to the fixed "退款不存在" text, so the area never shows an empty error.
        val error = loadError.value ?: "退款不存在"
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ListErrorStatusText(error)
        }
    }
}

/**
 * Only closes the dialog. The other close and dismiss triggers below have the same body.
 */
private fun closeActionTrigger(actionState: MutableState<Boolean>) {
    actionState.value = false
}

private fun dismissRuleDialogAndActionTrigger(
    action: () -> Unit,
    actionState: MutableState<Boolean>
) {
    // The flag is cleared before `action` runs, so the dialog is already closed while the action
    // executes. The three triggers that follow use the same order.
    actionState.value = false
    action()
}

private fun acceptRuleAndActionTrigger(
    action: () -> Unit,
    actionState: MutableState<Boolean>
) {
    actionState.value = false
    action()
}

private fun dismissProgressDialogAndActionTrigger(
    action: () -> Unit,
    actionState: MutableState<Boolean>
) {
    actionState.value = false
    action()
}

private fun acceptProgressAndActionTrigger(
    action: () -> Unit,
    actionState: MutableState<Boolean>
) {
    actionState.value = false
    action()
}

private fun showPayBillLauncher(
    data: TradeOrderData?,
    actionState: MutableState<Boolean>,
    appContext: Context
) {
    // The dialog closes even when `data` is null, and in that case nothing else happens.
    actionState.value = false
    // The last argument to `open` is whether anything was paid. For example, `paid_amount` 0.0
    // passes false and 12.5 passes true.
    if (data != null) {
        // A non-null result is a message to show to the user
        val message = OrderPayBillHelper.open(
            appContext,
            data.pay_channel,
            data.pay_trade_no,
            data.paid_amount > 0.0
        )
        // A null result means there is nothing to report, so no toast is shown.
        if (message != null) {
            AppToast.show(message)
        }
    }
}

private fun dismissActionTrigger(actionState: MutableState<Boolean>) {
    actionState.value = false
}

private fun closeAgreeActionTrigger(actionState: MutableState<Boolean>) {
    actionState.value = false
}

private fun onSureAgreeRefundTrigger(
    ruleAndInfoInfo: TradeOrderData?,
    actionState: MutableState<Boolean>,
    primaryOrderNo: Long,
    refundNo: Long,
    refundOrder: MutableState<TradeOrderData?>,
    orderRepository: OrderRepository,
    coroutineScope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    shouldRefreshAfterAction: MutableState<Boolean>,
    shouldDismissOnSuccess: MutableState<Boolean>,
    pendingMessage: MutableState<String?>
) {
    // The dialog is closed before the order number is resolved, so it closes even if the request
    // is never sent.
    actionState.value = false
    // If `resolveOrderNo` yields null, the trigger returns without calling `act`. No busy flag or
    // message is set, and nothing tells the user.
    val orderNo = resolveOrderNo(primaryOrderNo, refundNo, refundOrder, ruleAndInfoInfo) ?: return
    // The request from `agreeRefundRequest` is built here from the resolved number and handed to
    // `act` as a value, together with the success text. The trailing true is the last argument to
    // `act`.
    act(
        coroutineScope,
        isBusy,
        refundOrder,
        orderRepository,
        shouldRefreshAfterAction,
        shouldDismissOnSuccess,
        refundNo,
        primaryOrderNo,
        pendingMessage,
        agreeRefundRequest(orderRepository, orderNo, ruleAndInfoInfo),
        "已同意退款",
        true
    )
}

private fun closeRevokeActionTrigger(actionState: MutableState<Boolean>) {
    actionState.value = false
}

private fun onSureRevokeTrigger(
    ruleAndInfoInfo: TradeOrderData?,
    actionState: MutableState<Boolean>,
    primaryOrderNo: Long,
    refundNo: Long,
    refundOrder: MutableState<TradeOrderData?>,
    orderRepository: OrderRepository,
    coroutineScope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    shouldRefreshAfterAction: MutableState<Boolean>,
    shouldDismissOnSuccess: MutableState<Boolean>,
    pendingMessage: MutableState<String?>
) {
    actionState.value = false
    // Like the agree trigger, a null order number ends the call after the dialog has closed.
    val orderNo = resolveOrderNo(primaryOrderNo, refundNo, refundOrder, ruleAndInfoInfo) ?: return
    // This call omits the trailing boolean that the agree and confirm-receipt calls pass as true,
    // so `act` uses its own default for it.
    act(
        coroutineScope,
        isBusy,
        refundOrder,
        orderRepository,
        shouldRefreshAfterAction,
        shouldDismissOnSuccess,
        refundNo,
        primaryOrderNo,
        pendingMessage,
        revokeRefundRequest(orderRepository, orderNo, ruleAndInfoInfo),
        "已撤销退款"
    )
}

private fun closeConfirmActionTrigger(actionState: MutableState<Boolean>) {
    actionState.value = false
}

private fun onSureConfirmReceiptTrigger(
    ruleAndInfoInfo: TradeOrderData?,
    actionState: MutableState<Boolean>,
    primaryOrderNo: Long,
    refundNo: Long,
    refundOrder: MutableState<TradeOrderData?>,
    orderRepository: OrderRepository,
    coroutineScope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    shouldRefreshAfterAction: MutableState<Boolean>,
    shouldDismissOnSuccess: MutableState<Boolean>,
    pendingMessage: MutableState<String?>
) {
    actionState.value = false
    // A null order number ends the call here, as it does in the other two confirm triggers.
    val orderNo = resolveOrderNo(primaryOrderNo, refundNo, refundOrder, ruleAndInfoInfo) ?: return
    // This call passes the same shared states as the agree call, including the trailing true, and
    // differs only in its request and success text.
    act(
        coroutineScope,
        isBusy,
        refundOrder,
        orderRepository,
        shouldRefreshAfterAction,
        shouldDismissOnSuccess,
        refundNo,
        primaryOrderNo,
        pendingMessage,
        confirmReceiptRefundRequest(orderRepository, orderNo, ruleAndInfoInfo),
        "已确认收货并退款",
        true
    )
}
