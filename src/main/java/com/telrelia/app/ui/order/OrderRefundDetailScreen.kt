/*
 * Shows one order's refund detail, starting from a cached copy when one exists and reloading from
 * the repository each time the screen reaches RESUMED. The state holders created here (order,
 * loading, refreshing, submitting, error and the sheet and dialog flags) are passed as the holders
 * themselves to the top bar, bottom bar and content, which read and write them. The bottom bar
 * opens a confirm dialog by setting its flag, and each dialog below hands the same holders to its
 * submit helper. A dialog renders only while an order is loaded; otherwise its flag is cleared.
 */
package com.telrelia.app.ui.order

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.PaddingValues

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
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.OrderPayBillHelper
import com.telrelia.app.ui.mine.ProtocolIds
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlin.math.abs
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.telrelia.app.data.api.TradeRefundItem
import com.telrelia.app.data.api.TradeRefundTimelineItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.draw.clip
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.ui.components.MediaCover
import java.util.Locale
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.withStyle
import com.telrelia.app.ui.components.MediaFullscreenPreview
import com.telrelia.app.data.api.toApiException
import retrofit2.HttpException
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import com.telrelia.app.ui.components.ListErrorStatusText
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.graphics.Brush

/**
 * Used as the Scaffold container colour behind the whole page.
 */
private val PageBg = Color(0xFFF5F6F8)

/**
 * What each callback opens: onOpenChat the chat (conversation id); onOpenComplaint the complaint for
 * the order number; onOpenRefundForm the refund form (orderNo, refundId); onOpenEvidence the evidence
 * page for the loaded order; onRejectRefund the reject page (orderNo, refundId, updatedAt);
 * onRejectReturn the reject-returned-goods page (orderNo, refundId); onOpenCompany a company;
 * onOpenInfo a listing (info id); onOpenProtocol a protocol page (id). The more sheet runs
 * onOpenCustomerService (customer service), onGoHome (home), onOpenOrders (my orders) and
 * onOpenFeedback (feedback).
 */
@Composable
fun OrderRefundDetailScreen(
    orderNo: Long,
    refundId: Long = 0L,
    onBack: () -> Unit,
    onOpenChat: (Long) -> Unit,
    onOpenComplaint: (Long) -> Unit = {},
    onOpenRefundForm: (orderNo: Long, refundId: Long) -> Unit = { _, _ -> },
    onOpenEvidence: (TradeOrderData) -> Unit = {},
    onRejectRefund: (orderNo: Long, refundId: Long, updatedAt: String) -> Unit = { _, _, _ -> },
    onRejectReturn: (orderNo: Long, refundId: Long) -> Unit = { _, _ -> },
    onOpenCompany: (Int) -> Unit,
    onOpenInfo: (Int) -> Unit = {},
    onOpenCustomerService: () -> Unit = {},
    onGoHome: () -> Unit = {},
    onOpenOrders: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenProtocol: (Int) -> Unit = {},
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
                order = orderState,
                loading = loading,
                repo = repository,
                orderNo = orderNo,
                error = errorMessage,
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
                onOpenComplaint = onOpenComplaint,
                onOpenRefundForm = onOpenRefundForm,
                onRejectRefund = onRejectRefund,
                onOpenEvidence = onOpenEvidence,
                onRejectReturn = onRejectReturn,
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
            onOpenProtocol = onOpenProtocol,
            onOpenInfo = onOpenInfo,
            paddingValues = paddingValues,
        )
    }

    // The more sheet stays visible as long as its flag is set; every action routed through the
    // helpers below goes through moreSheetShown.
    if (readMoreSheetShown(moreSheetShown)) {
        val unread = unreadCountState.value
        // No keys are needed because moreSheetShown is the same remembered holder on every
        // recomposition.
        val onMoreDismiss = remember { { dismissActionTrigger(moreSheetShown) } }
        // Keyed on the caller's callback, so a new lambda passed in by the parent replaces the
        // cached wrapper instead of running the old one. Each closes the sheet first.
        val onCustomerServiceAction = remember(onOpenCustomerService) { { closeSheetAndCustomerServiceTrigger(onOpenCustomerService, moreSheetShown) } }
        val onGoHomeAction = remember(onGoHome) { { closeSheetAndGoHomeTrigger(onGoHome, moreSheetShown) } }
        val onOrdersAction = remember(onOpenOrders) { { closeSheetAndOrdersTrigger(onOpenOrders, moreSheetShown) } }
        val onFeedbackAction = remember(onOpenFeedback) { { closeSheetAndFeedbackTrigger(onOpenFeedback, moreSheetShown) } }
        // Keyed on detailOrder and context, so the funds action always works on the order from
        // the latest reload.
        val onViewFundsAction = remember(detailOrder, context) {
            { showPayBillLauncher(detailOrder, moreSheetShown, context) }
        }
        val onMoreClose = remember { { closeActionTrigger(moreSheetShown) } }
        // canCancelOrder is always false on this screen; the refund actions are supplied through
        // the wrapped callbacks instead.
        OrderDetailMoreSheet(
            unreadCount = unread,
            canCancelOrder = false,
            onDismiss = onMoreDismiss,
            onOpenCustomerService = onCustomerServiceAction,
            onGoHome = onGoHomeAction,
            onOpenOrders = onOrdersAction,
            onOpenFeedback = onFeedbackAction,
            onViewFunds = onViewFundsAction,
            onCancel = onMoreClose,
        )
    }

    // The dialog's amount comes from refundPayableAmount(order) and is formatted by
    // formatOrderMoney. Because order is a remember key, a reload rebuilds onConfirm around the
    // new snapshot.
    if (readRefundConfirmShown(refundConfirmShown)) {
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
                        onSureAgreeRefundTrigger(
                            order, refundConfirmShown, orderNo, refundId, orderState, repository, scope,
                            submitting, refreshing, loading, errorMessage,
                        )
                    }
                },
                onDismiss = remember { { closeAgreeActionTrigger(refundConfirmShown) } },
                confirmText = "同意退款",
                confirmColor = OrderGreen,
            )
        } else {
            // With no order loaded, the request is dropped by clearing the flag, so the dialog
            // does not pop up later when a reload fills orderState.
            setRefundConfirmShown(refundConfirmShown, false)
        }
    }

    if (readCancelConfirmShown(cancelConfirmShown)) {
        val order = detailOrder
        if (order != null) {
            // Uses the same remember keys as the refund dialog, so confirming always acts on the
            // latest loaded order.
            OrderConfirmDialog(
                title = "确认撤销退款？",
                message = "撤销后本次退款申请将关闭，订单恢复履约。",
                confirmLabel = "撤销退款",
                onDismiss = remember { { closeRevokeActionTrigger(cancelConfirmShown) } },
                onConfirm = remember(orderState, orderNo, refundId, order, scope, repository, loading) {
                    {
                        // Receives the same set of holders as the refund submit, with
                        // cancelConfirmShown as the dialog flag it can close.
                        onSureRevokeTrigger(
                            order, cancelConfirmShown, orderNo, refundId, orderState, repository, scope,
                            submitting, refreshing, loading, errorMessage,
                        )
                    }
                },
            )
        } else {
            // Cleared for the same reason as the refund flag above: no order means nothing to
            // cancel.
            setCancelConfirmShown(cancelConfirmShown, false)
        }
    }

    if (readReceiptConfirmShown(receiptConfirmShown)) {
        val order = detailOrder
        if (order != null) {
            AppConfirmDialog(
                title = "确认收到退货？",
                message = "确认后将退款 ¥${formatOrderMoney(refundPayableAmount(order))} 给买家。",
                onConfirm = remember(orderState, orderNo, refundId, order, scope, repository, loading) {
                    {
                        // Confirming receipt triggers the refund of the amount shown in the
                        // message, again through the shared submitting, loading and error holders.
                        onSureConfirmReceiptTrigger(
                            order, receiptConfirmShown, orderNo, refundId, orderState, repository, scope,
                            submitting, refreshing, loading, errorMessage,
                        )
                    }
                },
                onDismiss = remember { { closeConfirmActionTrigger(receiptConfirmShown) } },
                confirmText = "确认收货",
                confirmColor = OrderGreen,
            )
        } else {
            // Cleared when no order is loaded, so a stale request cannot reopen the dialog after a
            // later load.
            setReceiptConfirmShown(receiptConfirmShown, false)
        }
    }
}

/*
 * Renders the top and bottom bars of an order detail screen that is shown in refund mode. The top
 * bar shows a back button, a progress timeline once order data exists, and a menu button that
 * opens a panel through state owned by the caller. The bottom bar passes refund-mode actions to
 * OrderDetailBottomBar. Most of these actions resolve an order number from the route parameters,
 * the order state and the loaded data, then forward it to a navigation callback, and they do
 * nothing when no number resolves. Sheet, dialog and loading flags are all MutableState values
 * held by the caller and only written here.
 */
/**
 * Top bar of the refund screen; data is null until the order has loaded.
 */
@Composable
private fun RefundTopBar(
    onBack: () -> Unit,
    order: TradeOrderData?,
    moreSheetShown: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ChevronLeft, contentDescription = null)
        }
        // The timeline is drawn only when order data is present.
        if (order != null) {
            OrderProgressTimeline(
                order,
                true,
                true,
                Modifier.weight(1f),
            )
        } else {
            // While data is null, this weighted spacer takes the timeline's place so the menu
            // button stays at the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
        }
        // Only opens the panel; closing it is left to whoever else holds panelOpen.
        IconButton(onClick = { moreSheetShown.value = true }) {
            Icon(Icons.Default.Menu, contentDescription = null)
        }
    }
}

/**
 * Bottom action bar for the refund screen; on this page the apply, handle-refund and more entries
 * are left out, and evidence can be submitted.
 */
@Composable
private fun RefundBottomBar(
    order: TradeOrderData?,
    orderState: MutableState<TradeOrderData?>,
    orderNo: Long,
    refundId: Long,
    scope: CoroutineScope,
    repository: OrderRepository,
    onOpenChat: (Long) -> Unit,
    onOpenComplaint: (Long) -> Unit,
    onOpenRefundForm: (Long, Long) -> Unit,
    onRejectRefund: (Long, Long, String) -> Unit,
    onOpenEvidence: (TradeOrderData) -> Unit,
    onRejectReturn: (Long, Long) -> Unit,
    context: Context,
    submitting: MutableState<Boolean>,
    refundConfirmShown: MutableState<Boolean>,
    cancelConfirmShown: MutableState<Boolean>,
    receiptConfirmShown: MutableState<Boolean>,
) {
    // Nothing is drawn while order is missing or when showOrderDetailBottomBar rejects the order.
    if (order == null || !showOrderDetailBottomBar(order)) return
    // Read once per composition to drive the bar's loading display; the contact handler checks the
    // flag again at the moment of the tap.
    val loading = submitting.value
    OrderDetailBottomBar(
        order = order,
        loading = loading,
        onContact = {
            if (!submitting.value) {
                // The route parameters, the state and the loaded order are all passed in, so the
                // order number does not depend on a single source.
                val resolved = resolveOrderNo(orderNo, refundId, orderState, order)
                if (resolved != null) {
                    // The flag is set before the coroutine is launched, and the same state is
                    // passed to openRefundChat, which clears it.
                    submitting.value = true
                    scope.launch {
                        // Runs on the caller's scope, so the work follows that scope's lifetime
                        // rather than this composition's.
                        openRefundChat(repository, resolved, onOpenChat, submitting)
                    }
                }
            }
        },
        onComplaint = {
            resolveOrderNo(orderNo, refundId, orderState, order)?.let(onOpenComplaint)
        },
        onRefund = { refunded ->
            val resolved = resolveOrderNo(orderNo, refundId, orderState, order)
            if (resolved != null) {
                // Non-positive ids fall back to the order's own refund id
                val rid = if (refunded <= 0L) null else refunded
                // For example, refunded = 0 gives rid = null and passes order.refund_id, while
                // refunded = 42 passes 42.
                onOpenRefundForm(resolved, rid ?: order.refund_id)
            }
        },
        onAgreeRefund = { refundConfirmShown.value = true },
        onRejectRefund = {
            resolveOrderNo(orderNo, refundId, orderState, order)?.let { resolved ->
                onRejectRefund(resolved, order.refund_id, order.refund_updated_at ?: "")
            }
        },
        onCancelRefund = { cancelConfirmShown.value = true },
        onRequestIntervene = { onOpenEvidence(order) },
        onSubmitEvidence = { onOpenEvidence(order) },
        onConfirmReturn = { receiptConfirmShown.value = true },
        onRejectReturn = {
            resolveOrderNo(orderNo, refundId, orderState, order)?.let { resolved ->
                onRejectReturn(resolved, order.refund_id)
            }
        },
        onViewFunds = {
            val error = OrderPayBillHelper.open(
                context,
                order.pay_channel,
                order.pay_trade_no,
                order.paid_amount > 0.0,
            )
            if (error != null) AppToast.show(error)
        },
        showRefund = false,
        showEvidence = true,
        showMoreAction = false,
        showHandleRefund = false,
    )
}

/*
 * Builds the header block of a refund detail view from one TradeOrderData record. The title comes
 * from refund_status, the viewer's role and refund_timeline events. Below it goes at most one grey
 * line: a fixed or timeline-supplied note, or else the parsed reason. A countdown is added while
 * the refund is in its countdown phase. A minute ticker feeds the reject-timeout check, so the
 * title can change as time passes.
 */
// This part of the file holds the refund hero block: it works out the status line,
// the secondary line and the reason line from the refund data, then draws them.
@Composable
private fun OrderRefundHero(data: TradeOrderData) {
    val needsCd = orderNeedsRefundCountdown(data)
    // The ticker runs only when orderNeedsRefundCountdown is true. Its value is passed as the
    // current time to refundRejectTimedOut.
    val heroNowMs = rememberMinuteTicker(
        needsCd,
        refundCountdownIntervalMs(data),
    )
    val rejectTimedOut = refundRejectTimedOut(data, heroNowMs)
    // Both conditions are required, so status 4 with a blank reject_reason still shows the refund
    // reason and the 退款原因 label.
    val hasReject = data.refund_status == 4 && data.reject_reason.isNotBlank()
    // Images from the record replace those parsed from the packed text only when the list is
    // non-empty.
    val reasonBlock = remember(
        data.refund_reason,
        data.refund_images,
        data.reject_reason,
        data.reject_images,
        hasReject,
    ) {
        val raw = if (hasReject) data.reject_reason else data.refund_reason
        val imgs = if (hasReject) data.reject_images else data.refund_images
        val pack = parsePackedRefundReason(raw)
        if (imgs.isNotEmpty()) pack.copy(mediaUrls = imgs) else pack
    }
    val isSeller = data.my_role == "seller"
    val sellerAgreedInTimeline =
        data.refund_timeline.any { ev ->
            ev.type.equals("seller_agreed", ignoreCase = true) ||
                ev.type.equals("platform_approved", ignoreCase = true)
        }
    val platformRejectInTimeline =
        data.refund_timeline.any { ev ->
            ev.type.equals("reject", ignoreCase = true) ||
                ev.type.equals("reject_return", ignoreCase = true) ||
                ev.type.equals("platform_rejected", ignoreCase = true)
        }
    // The first matching event in list order is taken, lowercased for the when below. It is null
    // when no listed type appears.
    val latestRefundMilestone =
        data.refund_timeline.firstOrNull { ev ->
            val t = ev.type.lowercase()
            t in setOf(
                "platform_handling", "reject", "platform_approved",
                "reject_return", "seller_agreed", "platform_rejected",
            )
        }?.type?.lowercase()
    // Branch order matters: a timed-out reject overrides every status, and status 4 checks for a
    // reject event before the plain closed title. For status 2, a first milestone of
    // "reject_return" gives 已拒绝收货，待买家处理; no milestone gives 客服正在处理退款.
    val heroTitle = when {
        rejectTimedOut -> "退款关闭"
        data.refund_status == 4 && platformRejectInTimeline -> "卖家拒绝退款"
        data.refund_status == 4 -> "退款关闭"
        data.refund_status == null || data.refund_status == 0 -> if (isSeller) "买家申请退款，请及时处理" else "等待卖家处理"
        data.refund_status == 1 -> "已拒绝退款待买家处理"
        data.refund_status == 7 -> "已拒绝收货，待买家处理"
        data.refund_status == 2 ->
            when (latestRefundMilestone) {
                "reject", "platform_rejected" -> "卖家拒绝退款"
                "seller_agreed", "platform_approved" -> "卖家同意退款"
                "reject_return" -> "已拒绝收货，待买家处理"
                else -> "客服正在处理退款"
            }
        data.refund_status == 5 -> if (data.refund_intervened_by == 2) "卖家申请客服介入" else "买家申请客服介入"
        data.refund_status == 6 -> if (isSeller) "请确认是否收到退货" else "待卖家确认收到退货"
        data.refund_status == 3 -> if (sellerAgreedInTimeline || isSeller) "卖家同意退款" else "卖家已同意退款申请"
        // Only status values not matched above reach the server text, then the generic fallback.
        !data.refund_status_text.isNullOrBlank() -> data.refund_status_text.orEmpty()
        else -> "退款处理中"
    }
    // Countdown applies only if the reject has not timed out and status is not 4. When true, it
    // suppresses the reason line and the status-5 note.
    val inCountdownPhase =
        !rejectTimedOut &&
            data.refund_status != 4 &&
            orderNeedsRefundCountdown(data)
    // Status 2 keeps the 3～5 day note unless the first milestone is an agree or reject event, so
    // "platform_handling" or "reject_return" still show it. Status 5 uses the trimmed content of
    // the first rights_waiting event, or the fixed text when absent or blank.
    val heroSubText = when {
        data.refund_status == 2 &&
            (
                    latestRefundMilestone == null ||
                            latestRefundMilestone !in setOf("seller_agreed", "platform_approved", "reject", "platform_rejected")
                    ) ->
            "客服预计 3～5 天内处理完成"
        data.refund_status == 5 && !inCountdownPhase -> {
            val rw = data.refund_timeline.firstOrNull { ev ->
                ev.type.equals("rights_waiting", ignoreCase = true)
            }
            rw?.content?.trim()?.takeIf { it.isNotBlank() }
                ?: "双方补充凭证后进入客服处理，最晚 3 天后开始处理"
        }
        else -> null
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(HeaderCream)
            .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = heroTitle,
            color = Color(0xFF1D232F),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        if (!heroSubText.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = heroSubText,
                color = Color(0xFF888888),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        } else if (reasonBlock.text.isNotBlank() && !inCountdownPhase) {
            Spacer(Modifier.height(6.dp))
            // Newlines become spaces so the two-line ellipsis limit applies to one paragraph.
            val rp = "${if (hasReject) "拒绝原因" else "退款原因"}：${reasonBlock.displayText.replace('\n', ' ')}"
            Text(
                text = rp,
                color = Color(0xFF888888),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (inCountdownPhase) {
            Spacer(Modifier.height(8.dp))
            RefundHandleCountdownText(
                order = data,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/*
 * Renders a white card that summarizes a refund on a trade order: a tappable header with cover,
 * title and price, then a key-value detail block that the user can collapse or expand. All values
 * are derived from one TradeOrderData instance at composition time. Only the expanded flag is held
 * as local Compose state.
 */
/**
 * Builds the refund card; onInfoClick receives data.info_id only when that id is positive, and
 * every derived value is recomputed on each recomposition except refundReason.
 */
@Composable
private fun OrderRefundInfoCard(data: TradeOrderData, onInfoClick: (Int) -> Unit) {
    val context = LocalContext.current
    // Plain remember without rememberSaveable, so the card starts expanded again when it leaves
    // and re-enters composition, though not on recomposition.
    var expanded by remember { mutableStateOf(true) }
    // Keyed on refund_reason, so the header split is redone only when the reason text changes;
    // only the second part of the pair is shown.
    val refundReason = remember(data.refund_reason) {
        refundReasonHeader(data.refund_reason).second
    }
    val payableAmount = refundPayableAmount(data)
    val requestedAmount = refundRequestedAmount(data)
    // Show the originally requested amount only when it differs from the payable one
    val hasRequestedDiff =
        requestedAmount > 0.0 && abs(requestedAmount - payableAmount) > 0.009
    val refundApplyTimeStr = formatRefundApplyTime(data.refund_requested_at)
    // Falls back to the numeric refund_id when refund_no is blank; an id of zero or less yields an
    // empty string, which hides the copy row further down.
    val refundNo = data.refund_no.ifBlank {
        if (data.refund_id > 0) data.refund_id.toString() else ""
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = data.info_id > 0) { onInfoClick(data.info_id) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            OrderSnapshotCover(
                data.cover_url.orEmpty(),
                !data.info_available,
                52.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = data.title.ifBlank { "供求信息" },
                    color = Color(0xFF1D232F),
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "¥${formatOrderPrice(data.price)}",
                    color = Color(0xFF111111),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Only the detail rows collapse; the header row above and the toggle row below are always
        // drawn.
        if (expanded) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                color = Color(0xFFF2F2F2)
            )
            RefundInfoKv(label = "退款类型", value = "退款")
            if (refundReason.isNotBlank()) {
                RefundInfoKv(label = "退款原因", value = refundReason)
            }
            // A payable amount of zero or less hides this row entirely instead of showing ¥0.
            if (payableAmount > 0.0) {
                RefundInfoKv(
                    label = "退款金额",
                    value = "¥${formatOrderMoney(payableAmount)}",
                    valueColor = Color(0xFFFF6A00)
                )
            }
            // For example, payable 100.00 and requested 120.00 differ by 20, so both rows appear;
            // requested 100.004 differs by 0.004, under the 0.009 tolerance, so it is treated as
            // equal.
            if (hasRequestedDiff) {
                RefundInfoKv(
                    label = "原申请金额",
                    value = "¥${formatOrderMoney(requestedAmount)}",
                    valueColor = Color(0xFF5A6575)
                )
            }
            if (refundApplyTimeStr.isNotBlank()) {
                RefundInfoKv(label = "申请时间", value = refundApplyTimeStr)
            }
            if (refundNo.isNotBlank()) {
                // The copy action uses the context captured at the top of the card.
                RefundInfoNoRow(refundNo) {
                    copyRefundNo(context, refundNo)
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(top = 10.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same label doubles as the icon's content description, so accessibility text
            // follows the current state.
            val toggleText = if (expanded) "收起信息" else "展开信息"
            Text(
                text = toggleText,
                color = Color(0xFFB8B8B8),
                fontSize = 13.sp
            )
            Icon(
                imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = toggleText,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFB8B8B8)
            )
        }
    }
}

/*
 * Draws the refund-detail info rows and copies a refund number to the clipboard. RefundInfoKv
 * shows a grey label on the left and its value right-aligned. RefundInfoNoRow shows the refund
 * number with a tappable 复制 action, but that tap only calls onCopied; copyRefundNo does the
 * clipboard write and toast, so a caller must pass it in.
 */
/**
 * Top alignment keeps the label on the first line when a long value wraps onto several lines.
 */
@Composable
private fun RefundInfoKv(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF222222)
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label, fontSize = 14.sp, color = Color(0xFFBBBBBB))
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the value all width left after the label and the 16dp gap, and End
        // alignment pushes its text to the right edge.
        Text(
            text = value,
            fontSize = 14.sp,
            color = valueColor,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End
        )
    }
}

/** 退款编号行：标签 / 单号 / 竖线 / 复制 */
@Composable
private fun RefundInfoNoRow(refundNo: String, onCopied: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "退款编号", fontSize = 14.sp, color = Color(0xFFBBBBBB))
        // The weighted spacer takes the free width, so the number, divider and 复制 sit together at
        // the right end.
        Spacer(Modifier.weight(1f))
        Text(text = refundNo, fontSize = 14.sp, color = Color(0xFF222222))
        Text(text = "  |  ", fontSize = 14.sp, color = Color(0xFFDDDDDD))
        Text(
            text = "复制",
            fontSize = 14.sp,
            color = Color(0xFF222222),
            modifier = Modifier.clickable { onCopied() }
        )
    }
}

/**
 * Needs a Context only to look up the clipboard service.
 */
private fun copyRefundNo(context: Context, refundNo: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip is labelled 退款编号, the same text as the row label, and the toast appears only after
    // the clip is set.
    clipboard.setPrimaryClip(ClipData.newPlainText("退款编号", refundNo))
    AppToast.show("已复制")
}

/*
 * Renders the refund-rules block of an order screen and picks one of two layouts. Orders judged to
 * be in platform refund get the claim-rules card, and all others get a plain rules card with a
 * trade-guide link and an entry row. Both layouts set one shared rulesOpen flag that shows the
 * rules sheet.
 */
// onOpenProtocol receives 5 for the trade guide link and 6 after the rules sheet is confirmed.
@Composable
private fun OrderRefundRulesCard(
    trade: TradeOrderData,
    onOpenProtocol: (Int) -> Unit,
) {
    // Held only in this composable's state, so closing the sheet never notifies the caller.
    var rulesOpen by remember { mutableStateOf(false) }
    val inPlatform = trade.orderInPlatformRefund()

    if (inPlatform) {
        OrderRefundClaimRulesCard(refundMyClaim(trade)) { rulesOpen = true }
    } else {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text("退款规则", color = Color(0xFF1D232F), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        val ruleHint = buildAnnotatedString {
            append("默认不支持无理由退，商品存在实质问题可退")
            append(" ")
            pushStyle(SpanStyle(color = Color(0xFF3B7CFF)))
            append("查看交易指南")
            pop()
        }
        // The click covers the whole hint, not just the blue span.
        Text(
            ruleHint,
            color = Color(0xFF999999),
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.clickable { onOpenProtocol(ProtocolIds.TRADE_GUIDE) },
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
        OrderRefundRulesEntryRow { rulesOpen = true }
    }
    }

    // Drawn after either card, so the sheet opens the same way from both layouts.
    if (rulesOpen) {
        OrderRefundRulesSheet(
            { rulesOpen = false },
            {
                // Closes the sheet before reporting 6, so the confirm happens only once per
                // opening.
                rulesOpen = false
                onOpenProtocol(ProtocolIds.PLATFORM_RULES)
            },
        )
    }
}

private fun TradeOrderData.orderInPlatformRefund(): Boolean {
    val st = refund_status ?: return false
    // Statuses 2, 5, 6 and 7 always count, and only 3 and 4 go on to the checks below.
    if (st == 2 || st == 5 || st == 6 || st == 7) return true
    if (st != 3 && st != 4) return false
    if (!refund_intervened_at.isNullOrBlank()) return true
    // A timeline entry of type "rights", in any letter case, is enough.
    if (refund_timeline.any { it.type.equals("rights", ignoreCase = true) }) return true
    if (refunds.isEmpty()) return false
    return refunds.any { r ->
        if (refund_id != 0L && r.refund_id != refund_id) return@any false
        !r.intervened_at.isNullOrBlank() || r.intervene_reason.isNotBlank()
    }
}

/*
 * Builds the refund claim a viewer sees from a TradeOrderData, and holds the state and result
 * records used to edit rights, compose a dispute and send goods back. refundMyClaim first finds
 * the matching refund item and the intervention facts. Order-level fields come before that item's
 * fields. The viewer's role then picks the reason and image sources, and the packed reason is
 * parsed into display text and media URLs. RefundRightsEditState derives its quantity totals from
 * its items only when the refund type selects items.
 */
// Builds the refund claim shown to the user: it picks the matching refund,
// the "rights" timeline entry, the reason and images for the viewer's role, and the
// payable amount.
private fun refundMyClaim(order: TradeOrderData): RefundMyClaim {
    // When order.refund_id is 0 this takes the first refund whatever its id; otherwise it takes
    // the refund with that id, or null if none matches.
    val rightsItem = order.refunds.firstOrNull {
        order.refund_id == 0L || it.refund_id == order.refund_id
    }
    val rightsEntry = order.refund_timeline.firstOrNull { it.type.equals("rights", ignoreCase = true) }
    val editedRightsContent = rightsEntry?.content?.trim().orEmpty()
    val editedRightsImages = rightsEntry?.images
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        .orEmpty()
    // The order's intervener wins over the refund item's, and any non-positive value becomes 0.
    val intervenedBy = when {
        order.refund_intervened_by > 0 -> order.refund_intervened_by
        (rightsItem?.intervened_by ?: 0) > 0 -> rightsItem?.intervened_by ?: 0
        else -> 0
    }
    val intervenedAt = order.refund_intervened_at?.takeIf { it.isNotBlank() }
        ?: rightsItem?.intervened_at?.takeIf { it.isNotBlank() }
    // An intervention time alone is enough, so intervenedBy 0 with a non-blank time still counts
    // as intervened.
    val intervened = intervenedBy == 1 || intervenedBy == 2 || !intervenedAt.isNullOrBlank() || intervenedBy > 0
    val currentRole = order.my_role
    // A buyer is also treated as the editor when an intervention happened but no intervener was
    // recorded.
    val effectiveEditedByCurrentRole = when (currentRole) {
        "buyer" -> intervenedBy == 1 || (intervened && intervenedBy == 0)
        "seller" -> intervenedBy == 2
        else -> false
    }
    // Every branch falls back from the order field to the refund item field when blank, so the
    // result is empty only if all sources are blank.
    val packedReason = if (effectiveEditedByCurrentRole) {
        editedRightsContent.ifBlank { order.refund_intervene_reason.trim() }
            .ifBlank { rightsItem?.intervene_reason?.trim().orEmpty() }
    } else if (order.my_role == "seller") {
        order.reject_reason.trim()
            .ifBlank {
                rightsItem?.reject_reason?.trim().orEmpty()
            }
    } else {
        order.refund_reason.trim().ifBlank { rightsItem?.reason?.trim().orEmpty() }
    }
    val parsedPackedReason = packedReason.takeIf { it.isNotBlank() }?.let { parsePackedRefundReason(it) }
    // If parsing gives blank display text, the raw packed reason is shown instead.
    val description = parsedPackedReason?.displayText
        ?.let { text -> text.ifBlank { packedReason } }
        ?.trim()
        .orEmpty()
    // Images are trimmed, blanks are dropped and duplicates removed after the source is chosen,
    // keeping first-seen order.
    val images = (
        if (effectiveEditedByCurrentRole) {
            editedRightsImages
                .ifEmpty { parsedPackedReason?.mediaUrls.orEmpty() }
        } else {
            when {
                order.my_role == "seller" -> {
                    order.reject_images
                        .ifEmpty { rightsItem?.reject_images.orEmpty() }
                }
                else -> {
                    order.refund_images
                        .ifEmpty { parsedPackedReason?.mediaUrls.orEmpty() }
                        .ifEmpty { rightsItem?.images.orEmpty() }
                }
            }
        }
        ).map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

    // Sellers get a null amountText, while other roles get "" when there is nothing to refund.
    if (order.my_role == "seller") {
        return RefundMyClaim(reason = description, amountText = "", images = images)
    }
    val amount = refundPayableAmount(order)
    val amountText = if (amount > 0) "退款 ¥${formatOrderMoney(amount)}" else ""
    return RefundMyClaim(reason = description, amountText = amountText, images = images)
}

data class RefundRightsEditState(
    val reason: String,
    val description: String = reason,
    val amount: Double = 0.0,
    val maxAmount: Double = 0.0,
    val refundType: Int = 1,
    val quantity: Int = 0,
    val maxQuantity: Int = 0,
    val refundItems: List<RefundRightsItemState> = emptyList(),
    val mustLeaveApplicant: Boolean = false,
    val disputeReason: String = "",
    val images: List<String> = emptyList(),
    val maxImageCount: Int = 2
) {
    val isItemSelectable: Boolean get() = refundType == 2

    /**
     * Quantity totals apply only when refundType is 2; any other type yields 0.
     */
    val selectedQuantity: Int get() = if (isItemSelectable) refundItems.sumOf { it.quantity } else 0

    val maxAllowedQuantity: Int get() = if (isItemSelectable) refundItems.sumOf { item -> item.maxQuantity } else 0
    /**
     * Clamps the limit to 1..2, so 0 becomes 1 and 5 becomes 2.
     */
    val maxAllowedImageCount: Int get() = maxImageCount.coerceIn(1, 2)
}

data class RefundRightsItemState(
    val orderItemIndex: Int,
    val name: String,
    val subtitle: String? = null,
    val skuId: Int = 0,
    val quantity: Int = 0,
    val maxQuantity: Int = 0,
    val checked: Boolean = false,
    val settlementPrice: Double? = null
)


/*
 * Builds the refund progress card of an order detail screen and the timeline entries it shows.
 * OrderRefundProgressCard picks a title, starts a minute ticker when a countdown is needed, and
 * passes the order, the entries from refundProgressItems, the raw refund reason and the current
 * time to RefundProgressSection. Thumbnails in the claim-rules strip share one MutableIntState
 * with closeRefundClaimMediaPreview: a tap stores the thumbnail's index there and closing stores
 * -1. The two trailing helpers adjust or flag timeline bodies by entry type and refund_status.
 */
// Thumbnail strip of the claim-rules card; tapping a thumbnail opens the preview at its index.
@Composable
private fun FlowRowScope.RefundClaimMediaThumbnails(
    list: List<DetailMediaPreviewItem>,
    previewIndex: MutableIntState
) {
    // The stored index is the position in list, so the preview has to use the same list in the
    // same order.
    list.forEachIndexed { index, item ->
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF0F0F0))
                .clickable(onClick = remember(index) { { previewIndex.intValue = index } })
        ) {
            when (item) {
                is DetailMediaPreviewItem.Image -> MediaCover(
                    item.display,
                    Modifier.fillMaxSize(),
                    false
                )
                is DetailMediaPreviewItem.Video -> MediaCover(
                    item.poster ?: item.url,
                    Modifier.fillMaxSize(),
                    showPlayBadge = true,
                    // Without a poster the cover is taken from the video itself.
                    isVideo = item.poster.isNullOrBlank(),
                )
            }
        }
    }
}

// Closes the claim-rules media preview.
private fun closeRefundClaimMediaPreview(previewIndex: MutableIntState) {
    // -1 means no preview is open; taps only ever store indices from 0 up.
    previewIndex.intValue = -1
}

/**
 * Shows the refund progress card, titled by whether orderInPlatformRefund holds.
 */
@Composable
private fun OrderRefundProgressCard(data: TradeOrderData) {
    val title = if (data.orderInPlatformRefund()) "\u53cc\u65b9\u4e3e\u8bc1\u53ca\u8fdb\u5ea6" else "\u8fdb\u5ea6\u8be6\u60c5"
    // The ticker runs only while orderNeedsRefundCountdown is true; nowMs goes to the section so
    // countdown text recomposes on each tick.
    val nowMs = rememberMinuteTicker(orderNeedsRefundCountdown(data), refundCountdownIntervalMs(data))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(
            text = title,
            color = Color(0xFF1D232F),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(12.dp))
        RefundProgressSection(data, refundProgressItems(data), data.refund_reason, nowMs)
    }
}

// Uses the server timeline when present; otherwise builds one from the evidences followed by the request entry.
private fun refundProgressItems(order: TradeOrderData): List<TradeRefundTimelineItem> {
    // A server timeline is returned exactly as sent, and the packed reason is then never parsed.
    if (order.refund_timeline.isNotEmpty()) {
        return order.refund_timeline
    }
    val reason = parsePackedRefundReason(order.refund_reason)
    // Non-empty refund_images win; media packed in the reason is used only when that list is
    // empty.
    val media = order.refund_images.ifEmpty { reason.mediaUrls }
    // This check searches the raw refund_reason, not the parsed display text.
    val byService = order.refund_reason.contains("\u5ba2\u670d\u4ee3\u53d1\u8d77")
    val request = TradeRefundTimelineItem(
        "request",
        if (byService) "\u5ba2\u670d\u4ee3\u53d1\u8d77\u9000\u6b3e" else "\u4e70\u5bb6\u5df2\u53d1\u8d77\u4e86\u9000\u6b3e\u7533\u8bf7",
        reason.displayText,
        media,
        if (byService) 3 else 1,
        order.refund_requested_at ?: order.updated_at ?: order.created_at
    )
    val evidences = order.refund_evidences.map { evidence ->
        val roleText = evidence.role_text.ifBlank { if (evidence.role == 2) "\u5356\u5bb6" else "\u4e70\u5bb6" }
        TradeRefundTimelineItem(
            "evidence",
            roleText + "\u8865\u5145\u4e86\u51ed\u8bc1",
            evidence.content,
            evidence.images,
            evidence.role,
            evidence.created_at
        )
    }
    // Evidences come first and the request last, so two evidences give [e1, e2, request].
    return evidences + request
}

// Replaces a premature "refunded" body on agreement entries with a text matching the current refund status.
private fun sanitizeRefundTimelineBody(order: TradeOrderData, type: String, body: String): String {
    // Trimming and lowercasing make " Seller_Agreed " match as well.
    val normalized = type.trim().lowercase(Locale.ROOT)
    if (normalized != "seller_agreed" && normalized != "platform_approved") {
        return body
    }
    // Status 3 keeps the body; otherwise a body with this prefix becomes a status text: 6 and 2
    // get their own, any other status gets "".
    if (order.refund_status != 3 && body.trim().startsWith("\u5df2\u9000\u6b3e")) {
        return when (order.refund_status) {
            6 -> "\u5f85\u5356\u5bb6\u786e\u8ba4\u6536\u5230\u9000\u8d27\u540e\u6253\u6b3e"
            2 -> "\u9000\u6b3e\u5904\u7406\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85"
            else -> ""
        }
    }
    return body
}

/**
 * Unknown types answer true for any body that looks like a window hint; known types need their
 * status, so "rights_waiting" gives true at 5 and false at 6.
 */
private fun shouldLiveReplaceRefundHint(order: TradeOrderData, type: String, body: String): Boolean {
    if (!looksLikeRefundWindowHint(body)) {
        return false
    }
    return when (type.trim().lowercase(Locale.ROOT)) {
        "platform_handling" -> order.refund_status == 2
        "rights_waiting" -> order.refund_status == 5
        "wait_seller_return" -> order.refund_status == 6
        else -> true
    }
}

/*
 * Draws one entry of a refund timeline: a dot on a vertical rail, a title with its time, an
 * optional body text and a row of media thumbnails that can open a fullscreen preview. The body
 * comes from the item's content, or from contentOverride when that is not blank. For request and
 * update entries this text is first parsed as a packed refund reason, then sanitized, and it may
 * be swapped for a live hint built from liveTime. The previewIndex state links the thumbnails to
 * the fullscreen preview, and -1 means no preview is open. The small top-level helpers read and
 * write a Boolean MutableState for opening and closing the refund progress view.
 */
/**
 * Both openRefundProgress and closeRefundProgress write the flag through this one setter.
 */
private fun setRefundProgressOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun closeRefundProgress(state: MutableState<Boolean>) = setRefundProgressOpen(state, false)

@Composable
private fun RefundTimelineRow(
    data: TradeOrderData,
    item: TradeRefundTimelineItem,
    selected: Boolean,
    isLast: Boolean,
    contentOverride: String = "",
    liveTime: Long,
) {
    val activeColor = Color(0xFFFF6A00)
    val lineColor = Color(0xFFE8E8E8)
    // This is re-parsed only when the type, override or content changes. Only the exact type
    // "request" or "update" in any letter case is parsed. A blank override falls back to
    // item.content.
    val refundReason = remember(item.type, contentOverride, item.content) {
        if (item.type == "request" || item.type.equals("update", ignoreCase = true)) {
            parsePackedRefundReason(contentOverride.ifBlank { item.content })
        } else {
            null
        }
    }
    // If parsing gave null or blank display text, the raw item.content is shown instead.
    val displayBody = refundReason?.displayText?.takeIf { it.isNotBlank() } ?: item.content
    val rawBody = sanitizeRefundTimelineBody(data, item.type, displayBody)
    // This is not remembered, so the hint is rebuilt on each recomposition and follows the current
    // liveTime.
    val body = if (shouldLiveReplaceRefundHint(data, item.type, rawBody)) {
        refundLiveHint(data, liveTime)
    } else {
        rawBody
    }
    // Item images come first, then parsed URLs. All are trimmed, blanks are dropped and the first
    // copy of each is kept, so ["a ", "b"] plus ["a"] gives ["a", "b"].
    val mediaUrls = remember(item.images, refundReason?.mediaUrls) {
        (item.images + refundReason?.mediaUrls.orEmpty())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }
    val previewItems = remember(mediaUrls) {
        // URLs for which refundMediaPreviewItem returns null are dropped, so this list can be
        // shorter than mediaUrls.
        mediaUrls.mapNotNull { refundMediaPreviewItem(it) }
    }
    // Keyed on title and time, so a different entry placed in this slot starts with the preview
    // closed.
    val previewIndex = remember(item.title, item.at) { mutableIntStateOf(-1) }
    val timeText = formatRefundTimelineTime(item.at).ifBlank { formatBillTime(item.at) }
    val titleColor = when {
        selected -> activeColor
        else -> Color(0xFF1D232F)
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // The last entry draws no connector, so the rail stops at its dot.
        if (!isLast) {
            // Vertical connector line down to the next timeline entry.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(start = 8.dp, top = 14.dp),
            ) {
                // Start 8dp plus width 2dp spans 8 to 10dp, which centres the line on the 9dp
                // middle of the 18dp dot column. Top 14dp starts it just inside the dot, which
                // spans 5 to 15dp.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(lineColor),
                )
            }
        }

        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier.width(18.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // A selected entry gets a filled orange dot, and every other entry gets a white
                // dot with an orange ring.
                Box(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .then(
                            if (selected) {
                                Modifier.background(activeColor)
                            } else {
                                Modifier
                                    .border(1.5.dp, activeColor, CircleShape)
                                    .background(Color.White)
                            },
                        ),
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, bottom = if (isLast) 4.dp else 16.dp),
            ) {
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                color = titleColor,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            ),
                        ) {
                            append(item.title)
                        }
                        // The grey time and its leading space are appended only when a time string
                        // exists.
                        if (!timeText.isNullOrBlank()) {
                            append(" ")
                            withStyle(
                                SpanStyle(
                                    color = Color(0xFF999999),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Normal,
                                ),
                            ) {
                                append(timeText)
                            }
                        }
                    },
                )
                if (!body.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        body,
                        color = Color(0xFF888888),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                if (previewItems.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The thumbnails share previewIndex, which is how a tap can open the
                        // preview below.
                        MediaStrip(previewItems, previewIndex)
                    }
                }
            }
        }
    }
    val currentPreviewIndex = previewIndex.intValue
    // The non-empty check keeps lastIndex at 0 or more, so the coerceIn range below is valid.
    if (currentPreviewIndex >= 0 && previewItems.isNotEmpty()) {
        MediaFullscreenPreview(
            previewItems,
            currentPreviewIndex.coerceIn(0, previewItems.lastIndex),
            { previewIndex.intValue = -1 },
        )
    }
}

/**
 * This reads the same flag that openRefundProgress and closeRefundProgress set.
 */
private fun isRefundProgressOpen(state: MutableState<Boolean>) = state.value

private fun openRefundProgress(state: MutableState<Boolean>) = setRefundProgressOpen(state, true)

/*
 * Lays out each media item of a refund entry as a 72dp rounded, tappable thumbnail in the
 * enclosing flow row, which wraps them across lines. Taps only write an index into the caller's
 * shared MutableIntState, leaving the caller to observe it and open a preview.
 */
// Thumbnails of a refund timeline entry's media; tapping one stores its index in previewIndex.
@Composable
private fun FlowRowScope.MediaStrip(
    items: List<DetailMediaPreviewItem>,
    previewIndex: MutableIntState,
) {
    // The stored index is the item's position in this list, so the observer must resolve it
    // against the same list in the same order.
    items.forEachIndexed { index, it ->
        Box(
            modifier =
                Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF0F0F0))
                    .clickable { previewIndex.intValue = index },
            contentAlignment = Alignment.TopStart,
        ) {
            when (it) {
                is DetailMediaPreviewItem.Image -> {
                    // Images use their display URL as the cover.
                    MediaCover(
                        url = it.display,
                        modifier = Modifier.fillMaxSize(),
                        showPlayBadge = false,
                    )
                }

                is DetailMediaPreviewItem.Video -> {
                    // A null poster falls back to the video URL. A blank poster is still passed as
                    // the URL, while frame extraction from the video turns on for both null and
                    // blank posters.
                    MediaCover(
                        url = it.poster ?: it.url,
                        modifier = Modifier.fillMaxSize(),
                        isVideo = it.poster.isNullOrBlank(),
                        showPlayBadge = true,
                    )
                }
            }
        }
    }
}

/*
 * Loads and updates the order refund detail, deciding which order number applies and running
 * reloads and user actions in the caller's coroutine scope. All screen state lives in Compose
 * MutableState holders that the caller owns and passes into every call. reload and act both write
 * the fetched TradeOrderData into the order state, and they set and clear the loading, refreshing,
 * acting and error flags around each request. act can fall back to reload after a failed action,
 * so both must be given the same state holders.
 */
// No-op callbacks, state readers and writers, order number resolution, the detail fetch,
// and the reload and action helpers of the order refund detail screen.

private fun ignoreLong(long: Long) {}

private fun ignoreAction17() {}

private fun ignoreAction19() {}

private fun ignoreInt21(int: Int) {}

private fun ignoreInt11(int: Int) {}

private fun ignoreLongPairTwo(long: Long, long2: Long) {}

private fun ignoreLongPair(long: Long, long2: Long) {}

private fun ignoreLongPairText(long: Long, long2: Long, text: String) {}

private fun ignoreAction15() {}

private fun ignoreAction13() {}

private fun readOrder(mutableState: MutableState<TradeOrderData?>) = mutableState.value

private fun ignoreOrder(tradeOrderData: TradeOrderData) {}

private fun readLoading(mutableState: MutableState<Boolean>) = mutableState.value

private fun setLoading(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readRefreshing(mutableState: MutableState<Boolean>) = mutableState.value

private fun setRefreshing(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readActing(mutableState: MutableState<Boolean>) = mutableState.value

private fun setActing(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readError(mutableState: MutableState<String?>) = mutableState.value

private fun readMoreSheetShown(mutableState: MutableState<Boolean>) = mutableState.value

private fun setFlag40(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readRefundConfirmShown(mutableState: MutableState<Boolean>) = mutableState.value

private fun setRefundConfirmShown(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readReceiptConfirmShown(mutableState: MutableState<Boolean>) = mutableState.value

private fun setReceiptConfirmShown(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readCancelConfirmShown(mutableState: MutableState<Boolean>) = mutableState.value

private fun setCancelConfirmShown(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

// Prefers the order's own key, then the given order number, then the cached refund detail.
private fun resolveOrderNo(
    orderNo: Long,
    refundId: Long,
    orderState: MutableState<TradeOrderData?>,
    order: TradeOrderData? = orderState.value,
): Long? {
    // Each source counts only when it is positive. For example, with no order, orderNo 0 and a
    // cached detail whose key is 123, the result is 123.
    val resolved = order?.let { orderKey(it) }?.takeIf { it > 0 }
        ?: orderNo.takeIf { it > 0 }
        ?: RefundDetailCache.peek(refundId)?.let { orderKey(it) }?.takeIf { it > 0 }
    // If no source gives a positive number, the user sees a toast and null is returned, so callers
    // must stop on null.
    return resolved?.takeIf { it > 0 } ?: run {
        AppToast.show("订单无效")
        null
    }
}

internal suspend fun fetchDetail(
    refundId: Long,
    repository: OrderRepository,
    orderNo: Long,
    fromRefresh: Boolean = false,
): TradeOrderData = when {
    // refundId takes priority over orderNo. With refundId 5 and orderNo 9, only the refund cache
    // is asked. fromRefresh is handed to the cache load.
    refundId > 0 -> RefundDetailCache.load(repository, refundId, fromRefresh)
    // If both ids are zero or negative, error throws IllegalStateException. reload's runCatching
    // catches it and turns it into an error message.
    orderNo > 0 -> repository.detail(orderNo)
    else -> error("退款无效")
}

private fun reload(
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    orderState: MutableState<TradeOrderData?>,
    loadingState: MutableState<Boolean>,
    refundId: Long,
    repository: OrderRepository,
    orderNo: Long,
    errorState: MutableState<String?>,
    fromPull: Boolean = false,
) {
    scope.launch {
        // A pull shows the refresh indicator. Otherwise the full loading indicator appears only
        // when no order is shown yet, so a silent reload keeps the current content visible.
        when {
            fromPull -> refreshingState.value = true
            orderState.value == null -> loadingState.value = true
        }
        try {
            runCatching { fetchDetail(refundId, repository, orderNo, fromPull) }
                .onSuccess {
                    orderState.value = it
                    errorState.value = null
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    // Every failure is stored in the error state, but only a pull-triggered reload
                    // also shows it as a toast.
                    errorState.value = repository.friendlyError(it, "加载失败")
                    if (fromPull) AppToast.show(errorState.value ?: "刷新失败")
                }
        } finally {
            // finally always clears loading, even when it was never set. It clears refreshing only
            // for a pull, so a silent reload does not hide a pull that is still running.
            loadingState.value = false
            if (fromPull) refreshingState.value = false
        }
    }
}

private fun act(
    scope: CoroutineScope,
    actingState: MutableState<Boolean>,
    orderState: MutableState<TradeOrderData?>,
    repository: OrderRepository,
    refreshingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    refundId: Long,
    orderNo: Long,
    errorState: MutableState<String?>,
    block: suspend () -> TradeOrderData,
    okMsg: String = "",
    refreshAfter: Boolean = false,
) {
    // The flag is set before the coroutine starts. A second tap that arrives before the first
    // action finishes therefore returns at once instead of running twice.
    if (readActing(actingState)) return
    actingState.value = true
    scope.launch {
        // An HttpException becomes an API exception with a fallback message before friendlyError
        // turns it into toast text. Other errors go to friendlyError as they are.
        runCatching { block() }
            .onSuccess { data ->
                setOrder(orderState, data)
                if (okMsg.isNotBlank()) AppToast.show(okMsg)
            }
            .onFailure { error ->
                AppToast.show(
                    repository.friendlyError(
                        (error as? HttpException)?.toApiException("操作失败") ?: error,
                    ),
                )
                // The reload is not a pull, so the loading indicator appears only when no order is
                // shown yet.
                if (refreshAfter) reload(scope, refreshingState, orderState, loadingState, refundId, repository, orderNo, errorState)
            }
        actingState.value = false
    }
}

/*
 * Chooses what the refund detail area shows and handles the button callbacks of its dialogs.
 * Loaded data takes priority, then a spinner while loading, then error text. Every callback first
 * sets the dialog's `MutableState<Boolean>` to false, and some then run a passed action. The three
 * confirm triggers resolve an order number and pass a request and a success message to `act`. They
 * also pass the busy, refresh, dismiss and pending-message states that the screen shares with
 * `act`.
 */
// Refund detail screen: the scrollable refund content, the loading and error states, and the
// callbacks that close dialogs or start refund actions.
@Composable
private fun BoxScope.RefundPullToRefreshContent(
    loadedData: TradeOrderData?,
    onOpenProtocol: (Int) -> Unit,
    onInfoClick: (Int) -> Unit,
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
                OrderRefundRulesCard(detail, onOpenProtocol)
                Spacer(modifier = Modifier.height(8.dp))
                OrderRefundProgressCard(detail)
                Spacer(modifier = Modifier.height(8.dp))
                OrderRefundInfoCard(detail, onInfoClick)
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

private fun closeSheetAndCustomerServiceTrigger(
    action: () -> Unit,
    actionState: MutableState<Boolean>
) {
    // The flag is cleared before `action` runs, so the dialog is already closed while the action
    // executes. The three triggers that follow use the same order.
    actionState.value = false
    action()
}

private fun closeSheetAndGoHomeTrigger(
    action: () -> Unit,
    actionState: MutableState<Boolean>
) {
    actionState.value = false
    action()
}

private fun closeSheetAndOrdersTrigger(
    action: () -> Unit,
    actionState: MutableState<Boolean>
) {
    actionState.value = false
    action()
}

private fun closeSheetAndFeedbackTrigger(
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

/*
 * Renders a refund claim card: the claim's images are turned into preview items, shown as a
 * wrapping grid of 56dp thumbnails under the reason and amount text, followed by a divider and a
 * rules notice that calls openRules when tapped. One remembered integer holds both whether the
 * fullscreen preview is open and which item it shows. A tap on a thumbnail stores that thumbnail's
 * position, the preview is composed after the Column, and dismissing it sets the integer back to
 * -1. The thumbnails and the preview read the same claimMedia list, so a stored position points to
 * the same item in both.
 */
// Card with the user's own refund claim, its attached evidence media and the platform rules notice.
@Composable
private fun OrderRefundClaimRulesCard(claim: RefundMyClaim, openRules: () -> Unit) {
    val OrderOrange = OrderOrange
    // mapNotNull drops every image that refundMediaPreviewItem turns into null, so positions count
    // within claimMedia, not claim.images. The list is rebuilt only when claim.images changes.
    val claimMedia = remember(claim.images) { claim.images.mapNotNull { img -> refundMediaPreviewItem(img) } }
    // -1 means closed, and any value of 0 or more opens the preview at that item. The state has no
    // remember key, so it outlives changes to claim and can point past the end of a shorter list.
    val claimPreviewIndex = remember { mutableIntStateOf(-1) }
    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "我的维权主张", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1D232F))
        // The 10dp top gap appears only when at least one of the two text lines will be drawn.
        if (claim.reason.isNotBlank() || claim.amountText.isNotBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            if (claim.reason.isNotBlank()) {
                Text(text = claim.reason, fontSize = 14.sp, color = Color(0xFF1D232F), lineHeight = 22.sp)
            }
            if (claim.amountText.isNotBlank()) {
                // The 4dp gap goes only between reason and amount, so a lone amount line sits
                // right under the 10dp gap.
                if (claim.reason.isNotBlank()) Spacer(modifier = Modifier.height(4.dp))
                Text(text = claim.amountText, fontSize = 14.sp, color = OrderOrange, lineHeight = 22.sp)
            }
        }
        if (claimMedia.isNotEmpty()) {
            Spacer(modifier = Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each tile stores its own index i. A video gets a dark tile with a play icon, and
                // no image is loaded for it.
                claimMedia.forEachIndexed { i, preview ->
                    if (preview is DetailMediaPreviewItem.Video) {
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF333741))
                                .clickable { claimPreviewIndex.intValue = i },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "播放", tint = Color.White, modifier = Modifier.size(32.dp))
                        }
                    } else {
                        AsyncImage(
                            model = (preview as DetailMediaPreviewItem.Image).display,
                            contentDescription = null,
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFF5F6F7))
                                .clickable { claimPreviewIndex.intValue = i },
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
        // The divider and the notice are always drawn, even for a claim with no text and no media.
        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
        Spacer(modifier = Modifier.height(12.dp))
        // The whole text is clickable, not only the blue rules span.
        Text(
            text = buildAnnotatedString {
                append("① 客服依据双方证据及")
                withStyle(SpanStyle(color = Color(0xFF576B95))) {
                    append("《平台处理规则》")
                }
                append("判责，不偏向任何一方")
            },
            fontSize = 13.sp,
            color = Color(0xFF999999),
            lineHeight = 20.sp,
            modifier = Modifier.clickable { openRules() }
        )
    }
    val claimPreviewState = claimPreviewIndex.intValue
    // Both checks are needed. If the list shrinks from 4 items to 2 while the index is 3, coerceIn
    // opens item 1. If the list becomes empty, nothing is shown, but the stored index stays where
    // it was.
    if (claimPreviewState >= 0 && claimMedia.isNotEmpty()) {
        MediaFullscreenPreview(
            pages = claimMedia,
            initialPage = claimPreviewState.coerceIn(0, claimMedia.lastIndex),
            onClose = { claimPreviewIndex.intValue = -1 }
        )
    }
}

/*
 * Renders a refund progress timeline for an order and hands each row to RefundTimelineRow with its
 * position, an optional label and a color. A single remembered boolean decides how many rows are
 * shown and which of two toggle controls appears, so the two controls never show together.
 */
// Refund progress section: a timeline of rows with an expand or collapse control when the list is long.
@Composable
private fun RefundProgressSection(
    data: TradeOrderData,
    list: List<TradeRefundTimelineItem>,
    agreedText: String = "",
    agreedColor: Long
) {
    // Starts collapsed and is kept across recompositions only while this section stays in
    // composition.
    var expanded by remember { mutableStateOf(false) }
    val shouldCollapse = list.size > 2
    // True in the collapsed state of a long list: with 5 items it shows 2 rows plus the fade
    // overlay, while with 2 items both rows show and no control appears.
    val isExpanded = shouldCollapse && !expanded
    val displayedItems = if (isExpanded) list.take(2) else list
    val hasUpdateType = list.any { it.type.equals("update", true) }
    // This match is case-sensitive, unlike the update check above, and gives -1 when there is no
    // match, so then no row gets the label.
    val requestIndex = list.indexOfFirst { it.type == "request" }
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            displayedItems.forEachIndexed { index, item ->
                val isFirst = index == 0
                // Measured against the displayed list, so when collapsed the second row is drawn
                // as the last one.
                val isLast = index == displayedItems.lastIndex
                // The agreed label goes only on the first request row, and only when no update
                // entry exists anywhere in the full list, even in a hidden row.
                val isAt = !hasUpdateType && index == requestIndex
                val rowLabel = if (isAt) agreedText else ""
                RefundTimelineRow(data, item, isFirst, isLast, rowLabel, agreedColor)
            }
            // 展开后(未折叠): 显示收起按钮
            if (shouldCollapse && expanded) {
                // Tapping anywhere on this full-width strip collapses the list back to two rows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = false }
                        .padding(top = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.KeyboardArrowUp, contentDescription = "收起",
                        modifier = Modifier.size(28.dp),
                        tint = Color(0xFFB0B0B0)
                    )
                }
            }
        }
        // 超过2条且折叠时: 半透明渐变遮罩 + 底部展开按钮
        if (isExpanded) {
            // Drawn after the Column inside the outer Box, so it lies over the bottom of the last
            // visible row and fades it toward white; tapping it expands the list.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.White.copy(alpha = 0f),
                            0.35f to Color.White.copy(alpha = 0.4f),
                            1f to Color.White.copy(alpha = 0.88f)
                        )
                    )
                    .clickable { expanded = true },
                contentAlignment = Alignment.BottomCenter
            ) {
                Icon(
                    Icons.Default.KeyboardArrowDown, contentDescription = "展开",
                    modifier = Modifier.size(28.dp),
                    tint = Color(0xFFB0B0B0)
                )
            }
        }
    }
}

/** The agree request act runs: decideRefund(agree = true) against the refund the page shows. */
private fun agreeRefundRequest(
    repository: OrderRepository,
    orderNo: Long,
    order: TradeOrderData?,
): suspend () -> TradeOrderData = { agreeRefund(repository, orderNo, requireNotNull(order)) }

private fun revokeRefundRequest(
    repository: OrderRepository,
    orderNo: Long,
    order: TradeOrderData?,
): suspend () -> TradeOrderData = { cancelRefund(repository, orderNo, requireNotNull(order)) }

private fun confirmReceiptRefundRequest(
    repository: OrderRepository,
    orderNo: Long,
    order: TradeOrderData?,
): suspend () -> TradeOrderData = { confirmRefundReturn(repository, orderNo, requireNotNull(order)) }

/*
 * Shows a loaded refund order inside a pull-to-refresh container whose spinner follows the shared
 * refresh flag. A pull calls reload with the shared data, error and content states, the order and
 * refund ids, and the repository, so the results flow back through the same states. The body then
 * reads the data and error state.
 */
// Scaffold content of the refund detail screen: a pull-to-refresh box around the detail body.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RefundContent(
    scope: CoroutineScope,
    orderState: MutableState<TradeOrderData?>,
    loading: MutableState<Boolean>,
    refundId: Long,
    repository: OrderRepository,
    orderNo: Long,
    pullRefreshState: PullToRefreshState,
    refreshing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    order: TradeOrderData?,
    onOpenProtocol: (Int) -> Unit,
    onOpenInfo: (Int) -> Unit,
    paddingValues: PaddingValues,
) {
    val isRefreshing = isRefreshing(refreshing)
    // Padding is applied after fillMaxSize, so the insets shrink the content inside the full area
    // rather than enlarging it.
    val modifier = (Modifier.fillMaxSize()).padding(paddingValues)
    // The remembered lambda keeps one instance across recompositions until a key such as the
    // scope, a state, an id or the repository changes.
    val onRefresh = remember(scope, orderState, errorMessage, orderNo, repository, refundId) { { reload(scope, refreshing, orderState, loading, refundId, repository, orderNo, errorMessage, true) } }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = pullRefreshState,
        indicator = { PullToRefreshDefaults.Indicator(pullRefreshState, isRefreshing(refreshing), Modifier.align(Alignment.TopCenter), Color.White, MaterialTheme.colorScheme.primary) },
    ) {
        // Passing this hands the box's scope to the body so it can position children within the
        // refresh box.
        RefundPullToRefreshContent(order, onOpenProtocol, onOpenInfo, loading, errorMessage)
    }
}

private fun isRefreshing(refreshing: MutableState<Boolean>) = refreshing.value

/**
 * Splits a packed refund reason into its head (the goods status before " · " on the first line)
 * and the reason shown under 退款原因.
 */
private fun refundReasonHeader(raw: String): Pair<String, String> {
    val display = parsePackedRefundReason(raw).displayText
    val first = display.lineSequence().firstOrNull().orEmpty()
    val sep = first.indexOf(" · ")
    return if (sep < 0) "" to display else first.substring(0, sep) to display.substring(sep + 3)
}
