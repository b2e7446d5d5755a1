/*
 * Shows one order's refund detail, starting from a cached copy when one exists and reloading from
 * the repository each time the screen reaches RESUMED. The state holders created here (order,
 * loading, refreshing, submitting, error and the sheet and dialog flags) are passed as the holders
 * themselves to the top bar, bottom bar and content, which read and write them. The bottom bar
 * opens a confirm dialog by setting its flag, and each dialog below hands the same holders to its
 * submit helper. A dialog renders only while an order is loaded; otherwise its flag is cleared.
 */
package com.telrelia.app.ui.order

import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.cache.RefundDetailCache
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppConfirmDialog

/**
 * Used as the Scaffold container colour behind the whole page.
 */
private val PageBg = Color(0xFFF5F6F8)

@Composable
fun OrderRefundDetailScreen(
    orderNo: Long,
    refundId: Long = 0L,
    onBack: () -> Unit,
    onOpenChat: (Long) -> Unit,
    onOpenOrder: (Long) -> Unit = {},
    onOpenRefundItem: (refundId: Long, orderNo: Long) -> Unit = { _, _ -> },
    onOrderLoaded: (TradeOrderData) -> Unit = {},
    onRefundRequest: (orderNo: Long, orderItemId: Long, reason: String) -> Unit = { _, _, _ -> },
    onRefundClosed: (orderNo: Long, refundId: Long) -> Unit = { _, _ -> },
    onOpenCompany: (Int) -> Unit,
    onTabSelected: (Int) -> Unit = {},
    onCancelRefund: () -> Unit = {},
    onConfirmRefund: () -> Unit = {},
    onCallSeller: () -> Unit = {},
    onContactService: () -> Unit = {},
    onPageChanged: (Int) -> Unit = {},
) {
    // Remembered without keys, so one repository instance serves every reload and submit for as
    // long as this screen stays in composition.
    val repository = remember { OrderRepository() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on refundId, so switching to another refund re-reads that id's cache entry. A change
    // to orderNo alone keeps the current order.
    val orderState = remember(refundId) { mutableStateOf(RefundDetailCache.peek(refundId)) }
    // A cached detail is shown at once; the loading state is only set when nothing is cached.
    val loading = remember(refundId) { mutableStateOf(readOrder(orderState) == null) }
    // These flags have no keys, so the same instances survive a refundId change. That stability is
    // why the dialog lambdas below can leave them out of their remember keys.
    val refreshing = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val moreSheetShown = remember { mutableStateOf(false) }
    val refundConfirmShown = remember { mutableStateOf(false) }
    val receiptConfirmShown = remember { mutableStateOf(false) }
    val cancelConfirmShown = remember { mutableStateOf(false) }
    val messageStore = TelreliaApp.instance.messageStore
    // Reads 0 until the message store's flow emits its first value.
    val unreadCountState = messageStore.unreadCountFlow.collectAsState(initial = 0)
    val pullRefreshState = rememberPullToRefreshState()
    val owner = LocalLifecycleOwner.current

    // Reload the refund detail each time the screen is resumed.
    LaunchedEffect(owner, refundId, orderNo) {
        // repeatOnLifecycle cancels the load when the screen drops below RESUMED and starts it
        // again on every return. The LaunchedEffect keys restart the whole loop when the owner,
        // refundId or orderNo changes.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loadRefundDetail(
                refundId = refundId,
                orderState = orderState,
                loading = loading,
                repository = repository,
                orderNo = orderNo,
                errorMessage = errorMessage,
            )
        }
    }

    // Read once per composition, so the bars, the content and the dialogs all work from the same
    // order snapshot.
    val detailOrder = readOrder(orderState)

    // The bottom bar receives both the snapshot and orderState, so actions started there can store
    // an updated order, which the content then shows.
    Scaffold(
        topBar = { RefundTopBar(onBack = onBack, order = detailOrder, moreSheetShown = moreSheetShown) },
        bottomBar = {
            RefundBottomBar(
                order = detailOrder,
                orderState = orderState,
                orderNo = orderNo,
                refundId = refundId,
                scope = scope,
                repository = repository,
                onOpenChat = onOpenChat,
                onOpenOrder = onOpenOrder,
                onOpenRefundItem = onOpenRefundItem,
                onRefundRequest = onRefundRequest,
                onOrderLoaded = onOrderLoaded,
                onRefundClosed = onRefundClosed,
                context = context,
                submitting = submitting,
                refundConfirmShown = refundConfirmShown,
                cancelConfirmShown = cancelConfirmShown,
                receiptConfirmShown = receiptConfirmShown,
            )
        },
        containerColor = PageBg,
    ) { paddingValues ->
        RefundContent(
            scope = scope,
            orderState = orderState,
            loading = loading,
            refundId = refundId,
            repository = repository,
            orderNo = orderNo,
            pullRefreshState = pullRefreshState,
            refreshing = refreshing,
            errorMessage = errorMessage,
            order = detailOrder,
            onPageChanged = onPageChanged,
            onTabSelected = onTabSelected,
            paddingValues = paddingValues,
        )
    }

    // The more sheet stays visible as long as its flag is set; every action routed through the
    // helpers below goes through moreSheetShown.
    if (moreSheetShown.isMoreSheetShown()) {
        val unread = unreadCountState.unreadCount()
        // No keys are needed because moreSheetShown is the same remembered holder on every
        // recomposition.
        val onMoreDismiss = remember { { moreSheetShown.dismissMoreSheet() } }
        // Keyed on the caller's callback, so a new lambda passed in by the parent replaces the
        // cached wrapper instead of running the old one.
        val onCancelAction = remember(onCancelRefund) { { moreSheetShown.runMoreAction(onCancelRefund) } }
        val onConfirmAction = remember(onConfirmRefund) { { moreSheetShown.runMoreAction(onConfirmRefund) } }
        val onCallAction = remember(onCallSeller) { { moreSheetShown.runMoreAction(onCallSeller) } }
        val onContactAction = remember(onContactService) { { moreSheetShown.runMoreAction(onContactService) } }
        // Keyed on detailOrder and context, so the support action always works on the order from
        // the latest reload.
        val onSupport = remember(detailOrder, context) {
            { moreSheetShown.runContactAction(detailOrder, context) }
        }
        val onMoreClose = remember { { moreSheetShown.closeMoreSheet() } }
        // canCancelOrder is always false on this screen; the refund actions are supplied through
        // the wrapped callbacks instead.
        OrderDetailMoreSheet(
            unreadCount = unread,
            canCancelOrder = false,
            onDismiss = onMoreDismiss,
            onCancelRefund = onCancelAction,
            onConfirmRefund = onConfirmAction,
            onCallSeller = onCallAction,
            onContactService = onContactAction,
            onCallSupport = onSupport,
            onCancel = onMoreClose,
        )
    }

    // The dialog's amount comes from refundPayableAmount(order) and is formatted by
    // formatOrderMoney. Because order is a remember key, a reload rebuilds onConfirm around the
    // new snapshot.
    if (refundConfirmShown.isRefundConfirmShown()) {
        val order = detailOrder
        if (order != null) {
            AppConfirmDialog(
                title = "确认同意退款？",
                message = "将按当前退款金额退回 ¥${formatOrderMoney(refundPayableAmount(order))}。",
                onConfirm = remember(orderState, orderNo, refundId, order, scope, repository, loading) {
                    {
                        // The dialog flag, submitting, refreshing, loading and errorMessage are
                        // all passed in, so the helper can close the dialog and report progress
                        // and errors through the same state the screen renders.
                        submitRefundRequest(
                            order, refundConfirmShown, orderNo, refundId, orderState, repository, scope,
                            submitting, refreshing, loading, errorMessage,
                        )
                    }
                },
                onDismiss = remember { { refundConfirmShown.dismissRefundConfirm() } },
                confirmText = "同意退款",
                confirmColor = OrderGreen,
            )
        } else {
            // With no order loaded, the request is dropped by clearing the flag, so the dialog
            // does not pop up later when a reload fills orderState.
            refundConfirmShown.setRefundConfirmShown(false)
        }
    }

    if (cancelConfirmShown.isCancelConfirmShown()) {
        val order = detailOrder
        if (order != null) {
            // Uses the same remember keys as the refund dialog, so confirming always acts on the
            // latest loaded order.
            OrderConfirmDialog(
                title = "确认撤销退款？",
                message = "撤销后本次退款申请将关闭，订单恢复履约。",
                confirmText = "撤销退款",
                onDismiss = remember { { cancelConfirmShown.dismissCancelConfirm() } },
                onConfirm = remember(orderState, orderNo, refundId, order, scope, repository, loading) {
                    {
                        // Receives the same set of holders as the refund submit, with
                        // cancelConfirmShown as the dialog flag it can close.
                        order.confirmCancelSubmit(
                            cancelConfirmShown, orderNo, refundId, orderState, repository, scope,
                            submitting, refreshing, loading, errorMessage,
                        )
                    }
                },
            )
        } else {
            // Cleared for the same reason as the refund flag above: no order means nothing to
            // cancel.
            cancelConfirmShown.setCancelConfirmShown(false)
        }
    }

    if (receiptConfirmShown.isReceiptConfirmShown()) {
        val order = detailOrder
        if (order != null) {
            AppConfirmDialog(
                title = "确认收到退货？",
                message = "确认后将退款 ¥${formatOrderMoney(refundPayableAmount(order))} 给买家。",
                onConfirm = remember(orderState, orderNo, refundId, order, scope, repository, loading) {
                    {
                        // Confirming receipt triggers the refund of the amount shown in the
                        // message, again through the shared submitting, loading and error holders.
                        order.confirmReceiptSubmit(
                            receiptConfirmShown, orderNo, refundId, orderState, repository, scope,
                            submitting, refreshing, loading, errorMessage,
                        )
                    }
                },
                onDismiss = remember { { receiptConfirmShown.dismissReceiptConfirm() } },
                confirmText = "确认收货",
                confirmColor = OrderGreen,
            )
        } else {
            // Cleared when no order is loaded, so a stale request cannot reopen the dialog after a
            // later load.
            receiptConfirmShown.setReceiptConfirmShown(false)
        }
    }
}
