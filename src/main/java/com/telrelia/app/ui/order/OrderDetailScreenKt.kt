/*
 * Holds the state of one order's detail screen in Compose state and defines local actions on it.
 * reload fetches the order and fills in the door-address state again, act runs one order operation
 * at a time and stores the result, and handleManageRefund either lists refunds to choose from or
 * opens a single refund. All work runs on the coroutine scope remembered from composition. When a
 * seller must add payee details, act saves its block, toast text and callback and sets
 * pendingPayeeRetry, so the saved action can run again after onPayee.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.ui.address.AddressPickResultKeys
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.util.OrderPayBillHelper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.telrelia.app.data.api.TradeDeliveryType
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.launch
import retrofit2.HttpException
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(
    orderNo: Long,
    repo: OrderRepository = OrderRepository(),
    onOpenRefundDetail: (Long, Long) -> Unit,
    onPayee: () -> Unit,
    onBack: () -> Unit,
    onPay: (orderNo: Long) -> Unit,
    onRefund: (refundId: Long) -> Unit,
    onOpenChat: (conversationId: Long) -> Unit,
    onComplaint: () -> Unit = {},
    onPickAddress: () -> Unit = {},
    onEditAddress: (addressId: Long) -> Unit = {},
    onOpenCompany: (companyId: Int) -> Unit = {},
    onOpenInfo: (infoId: Int) -> Unit = {},
    onSubmitEvidence: (TradeOrderData) -> Unit = {},
    onRejectRefund: (refundId: Long, updatedAt: String) -> Unit = { _, _ -> },
    onRejectReturn: (refundId: Long) -> Unit = {},
    savedStateHandle: SavedStateHandle? = null,
) {
    val scope = rememberCoroutineScope()
    val order = remember { mutableStateOf<TradeOrderData?>(null) }
    // Loading starts as true, so the screen counts as loading before the first fetch has run.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val acting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keeps act from calling onPayee again on repeated failures. act clears it on each call unless
    // resetPayeeNav is false.
    var payeeNavSent by remember { mutableStateOf(false) }
    var pendingPayeeRetry by remember { mutableStateOf(false) }
    /** 需补收款信息时记下的动作，补完后重试 */
    var lastPayeeBlock by remember { mutableStateOf<(suspend () -> TradeOrderData)?>(null) }
    var lastPayeeOk by remember { mutableStateOf("") }
    var lastPayeeAfter by remember { mutableStateOf<((TradeOrderData) -> Unit)?>(null) }

    val refundPickOrderState = remember { mutableStateOf<TradeOrderData?>(null) }
    val refundPickOrder by refundPickOrderState
    val refundPickListState = remember { mutableStateOf<List<TradeRefundListItem>>(emptyList()) }
    val refundPickList by refundPickListState
    /**
     * 待确认订单的地址：预填服务器地址，允许确认方选择或改点。
     * key=order_no|address，服务器地址变化时重新预填。
     */
    val localDoorAddress = remember(order.value?.order_no, order.value?.address) {
        mutableStateOf(order.value?.address.orEmpty())
    }
    /** 地址坐标；null 表示没有坐标，导航时按地址名称搜索。 */
    val localDoorLat = remember(order.value?.order_no, order.value?.address) {
        // Both coordinates must be present and nonzero, else both become NaN.
        val o = order.value
        val ok = (o?.latitude ?: 0.0) != 0.0 && (o?.longitude ?: 0.0) != 0.0
        mutableStateOf(if (ok) o?.latitude ?: Double.NaN else Double.NaN)
    }
    val localDoorLng = remember(order.value?.order_no, order.value?.address) {
        val o = order.value
        val ok = (o?.latitude ?: 0.0) != 0.0 && (o?.longitude ?: 0.0) != 0.0
        mutableStateOf(if (ok) o?.longitude ?: Double.NaN else Double.NaN)
    }
    /** 地址簿里选中的地址 id；0 表示没有选过。 */
    val localAddressId = remember { mutableStateOf(0L) }
    val addressTouchedState = remember { mutableStateOf(false) }
    var addressTouched by addressTouchedState

    // With keepLoading true, loading is left alone, so refreshing an order already on screen does
    // not turn it back on. refreshing and the cleared error are always set.
    fun reload(keepLoading: Boolean = false) {
        if (!keepLoading) loading.value = true
        refreshing.value = true
        error.value = null
        scope.launch {
            runCatching { repo.detail(orderNo) }
                .onSuccess {
                    order.value = it
                    /** 未在地址面板内点过「选择地址」/ bottom 改点时才用服务器数据覆盖本地状态，切 tab 回来保留本地改点 */
                    if (!addressTouched) {
                        localDoorAddress.value = it.address
                        // Both coordinates must be present and nonzero. For example, lat 31.2 with
                        // lng 0.0 sets both to null, so a half-set point is never kept.
                        val ok = (it.latitude ?: 0.0) != 0.0 && (it.longitude ?: 0.0) != 0.0
                        localDoorLat.value = if (ok) it.latitude ?: Double.NaN else Double.NaN
                        localDoorLng.value = if (ok) it.longitude ?: Double.NaN else Double.NaN
                    }
                }
                .onFailure { e ->
                    if (order.value == null) {
                        error.value = repo.friendlyError(e, "获取订单详情失败")
                    } else {
                        AppToast.show(repo.friendlyError(e, "刷新失败"))
                    }
                }
            // This runs after either branch, because runCatching has already caught any failure.
            loading.value = false
            refreshing.value = false
        }
    }

    /**
     * 执行订单操作：成功后更新订单并提示 ok；失败时提示错误，
     * 卖家缺收款信息时记下本次操作并跳转补填，补完后重试。
     */
    fun act(
        block: suspend () -> TradeOrderData,
        ok: String = "",
        resetPayeeNav: Boolean = true,
        refreshOnFail: Boolean = false,
        after: (TradeOrderData) -> Unit = {}
    ) {
        // A second call while an operation is running is ignored. acting is cleared only after the
        // coroutine finishes.
        if (acting.value) return
        acting.value = true
        if (resetPayeeNav) payeeNavSent = false
        scope.launch {
            runCatching { block() }
                .onSuccess {
                    order.value = it
                    if (ok.isNotBlank()) AppToast.show(ok)
                    after(it)
                }
                .onFailure { t ->
                    val e = (t as? HttpException)?.toApiException("操作失败") ?: t
                    AppToast.show(repo.friendlyError(e))
                    if (refreshOnFail) reload()
                    // The redirect happens only when the current order's role is seller, and only
                    // once until payeeNavSent is reset.
                    if (e.isPayeeRequired() && order.value?.my_role == "seller" && !payeeNavSent) {
                        payeeNavSent = true
                        lastPayeeBlock = block
                        lastPayeeOk = ok
                        lastPayeeAfter = after
                        pendingPayeeRetry = true
                        onPayee()
                    }
                }
            acting.value = false
        }
    }

    // The detail helpers hand their repository calls to act in these two shapes: the confirm flow
    // with a success callback, the dialog handlers with the refresh-on-failure switch.
    val performOrderAction: (suspend () -> TradeOrderData, String, (TradeOrderData) -> Unit) -> Unit =
        { block, ok, after -> act(block, ok, after = after) }
    val actOrder: (suspend () -> TradeOrderData, String, Boolean) -> Unit =
        { block, ok, refreshOnFail -> act(block, ok, refreshOnFail = refreshOnFail) }

    val context = LocalContext.current
    // Top bar menu, bottom bar 更多 sheet and the confirm dialogs, each open while its flag is true.
    val menuVisible = remember { mutableStateOf(false) }
    val moreSheetVisible = remember { mutableStateOf(false) }
    val closeTradeOpen = remember { mutableStateOf(false) }
    val shipOpen = remember { mutableStateOf(false) }
    val receiptOpen = remember { mutableStateOf(false) }
    val agreeRefundOpen = remember { mutableStateOf(false) }
    val confirmReturnOpen = remember { mutableStateOf(false) }
    val cancelRefundOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    val pullState = rememberPullToRefreshState()

    LaunchedEffect(orderNo) { reload() }
    if (savedStateHandle != null) {
        // Address picker returned: the picked address replaces the local one. The address holders
        // are renewed when the order's address changes, so the collector restarts with them.
        LaunchedEffect(savedStateHandle, localDoorAddress, localDoorLat, localDoorLng) {
            FilteredFlow(savedStateHandle.getStateFlow(AddressPickResultKeys.READY, false)).collect(
                PickedAddressCollector(
                    savedStateHandle, onEditAddress, onPickAddress, localAddressId, localDoorAddress,
                    localDoorLat, localDoorLng, addressTouchedState,
                )
            )
        }
        // Payee bound: the action that asked for it runs again.
        LaunchedEffect(savedStateHandle) {
            PayeeBoundFilterFlow(savedStateHandle.getStateFlow(PayeeBoundResultKey, false)).collect {
                savedStateHandle[PayeeBoundResultKey] = false
                val block = lastPayeeBlock
                if (pendingPayeeRetry && block != null) {
                    pendingPayeeRetry = false
                    act(block, lastPayeeOk, resetPayeeNav = false, after = lastPayeeAfter ?: {})
                }
            }
        }
    }

    val data = order.value
    Scaffold(
        topBar = { OrderDetailTopBar(data, onBack, menuVisible) },
        bottomBar = {
            OrderDetailBottomActions(
                data, scope, repo, onOpenChat, onComplaint, onEditAddress, onPickAddress,
                localDoorAddress, localAddressId, orderNo, onPay, addressTouchedState, localDoorLat,
                localDoorLng, performOrderAction, onRefund, onRejectRefund, onSubmitEvidence,
                onRejectReturn, onOpenRefundDetail, refundPickOrderState, refundPickListState, context,
                loading, acting, shipOpen, receiptOpen, agreeRefundOpen, cancelRefundOpen,
                confirmReturnOpen, closeTradeOpen, moreSheetVisible,
            )
        },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        OrderDetailContent(
            scope, repo, orderNo, localDoorAddress, addressTouchedState, localDoorLat, localDoorLng,
            pullState, refreshing, order, loading, error, data, data?.can_confirm == true,
            data?.can_confirm == true, onPickAddress, onOpenCompany, onOpenInfo, padding,
        )
    }

    if (data == null) return
    val key = orderKey(data)
    if (menuVisible.value) {
        OrderDetailMoreSheet(
            unreadCount = 0,
            canCancelOrder = data.can_cancel,
            onDismiss = { hideDialog(menuVisible) },
            onCancelOrder = { dismissThenRun({ closeTradeOpen.value = true }, menuVisible) },
            onDeleteOrder = if (orderCanDelete(data)) ({ dismissAndOpenConfirm(menuVisible, deleteOpen) }) else null,
            onViewFunds = { openPayBill(data, menuVisible, context) },
            onComplaint = { dismissThenAction(onComplaint, menuVisible) },
            onCancel = { hideDialog(menuVisible) },
        )
    }
    if (moreSheetVisible.value) {
        OrderDetailMoreSheet(
            unreadCount = 0,
            canCancelOrder = false,
            onDismiss = { dismissManage(moreSheetVisible) },
            onComplaint = { dismissManageThenAction(onComplaint, moreSheetVisible) },
            onManageRefund = if (orderHasRefundInfo(data)) ({
                confirmManageRefund(
                    data, moreSheetVisible, scope, repo, onOpenRefundDetail, refundPickOrderState,
                    refundPickListState,
                )
            }) else null,
            onCancel = { dismissManage(moreSheetVisible) },
        )
    }
    refundPickOrder?.let { pick ->
        OrderRefundPickSheet(
            order = pick,
            refunds = refundPickList,
            onOpenRefund = { refundId ->
                openPickedRefund(onOpenRefundDetail, pick, refundPickOrderState, refundPickListState, refundId)
            },
            onDismiss = { dismissRefundPick(refundPickOrderState, refundPickListState) },
        )
    }
    if (closeTradeOpen.value) {
        OrderConfirmDialog(
            title = "确定关闭这笔交易？",
            confirmLabel = "关闭交易",
            danger = true,
            onDismiss = { closeCloseTradeDialog(closeTradeOpen) },
            onConfirm = { closeOrderAndAct(closeTradeOpen, repo, key, actOrder) },
        )
    }
    if (shipOpen.value) {
        OrderShipDialog(
            initialCarNo = data.plate_no,
            onDismiss = { closeShipDialog(shipOpen) },
            onConfirm = { plate -> deliverAndAct(shipOpen, repo, key, actOrder, plate) },
        )
    }
    if (receiptOpen.value) {
        OrderConfirmDialog(
            title = orderConfirmReceiptDialogTitle(data),
            confirmLabel = orderConfirmReceiptAction(data),
            message = orderConfirmReceiptDialogMessage(data),
            onDismiss = { closeReceiptDialog(receiptOpen) },
            onConfirm = { receiveAndAct(data, receiptOpen, repo, key, actOrder) },
        )
    }
    if (deleteOpen.value) {
        AppConfirmDialog(
            title = "删除该订单？",
            message = "删除后不可恢复，确定删除吗？",
            onConfirm = { startDeleteOrder(scope, deleteOpen, acting, repo, key, onBack) },
            onDismiss = { closeDeleteDialog(deleteOpen) },
        )
    }
    if (agreeRefundOpen.value) {
        OrderConfirmDialog(
            title = "确认同意退款？",
            confirmLabel = "同意退款",
            message = "将按当前退款金额退回 ¥${formatOrderMoney(refundPayableAmount(data))}。",
            onDismiss = { closeAgreeRefundDialog(agreeRefundOpen) },
            onConfirm = { agreeRefundAndAct(agreeRefundOpen, repo, key, data, actOrder) },
        )
    }
    if (cancelRefundOpen.value) {
        OrderConfirmDialog(
            title = "确定撤销退款申请？",
            confirmLabel = "撤销退款",
            danger = true,
            onDismiss = { closeCancelRefundDialog(cancelRefundOpen) },
            onConfirm = { revokeRefundAndAct(cancelRefundOpen, repo, key, data, actOrder) },
        )
    }
    if (confirmReturnOpen.value) {
        OrderConfirmDialog(
            title = "确认已收到退货？",
            confirmLabel = "确认收货",
            message = "确认后退款将退回给买家。",
            onDismiss = { closeConfirmReturnDialog(confirmReturnOpen) },
            onConfirm = { confirmReceiptRefundAndAct(confirmReturnOpen, repo, key, data, actOrder) },
        )
    }

}

/** 拉取退款列表：多条时弹出列表选择，否则直接打开对应退款详情。 */
internal fun handleManageRefund(
    scope: CoroutineScope,
    repo: OrderRepository,
    onOpenRefundDetail: (Long, Long) -> Unit,
    refundPickOrder: MutableState<TradeOrderData?>,
    refundPickList: MutableState<List<TradeRefundListItem>>,
    target: TradeOrderData,
) {
    scope.launch {
        runCatching { repo.listRefunds(orderKey(target)) }
            .onSuccess { list ->
                if (list.size > 1) {
                    refundPickOrder.value = target
                    refundPickList.value = list
                } else {
                    // The refund id is the first listed id, else last_refund_id when positive,
                    // else refund_id. For example, an empty list, last_refund_id 0 and
                    // refund_id 7 opens refund 7.
                    val refundId = list.firstOrNull()?.refund_id
                        ?: target.last_refund_id.takeIf { it > 0L }
                        ?: target.refund_id
                    onOpenRefundDetail(orderKey(target), refundId)
                }
            }
            .onFailure {
                AppToast.show(repo.friendlyError(it, "加载退款失败"))
            }
    }
}

/*
 * Renders the status banner on an order's detail page. Helper predicates decide whether a refund
 * countdown or a self-action countdown applies, and a ticker at the matching interval supplies the
 * current time. The banner then shows the refund-handling countdown, a self-action hint, or
 * nothing.
 */
// Draws the status banner at the top of an order's detail page,
// choosing between a refund countdown line and a self-action hint line.
@Composable
internal fun OrderDetailStatusBanner(
    data: TradeOrderData,
    isCustomer: Boolean,
) {
    val selfActionCountdown = orderNeedsSelfActionCountdown(data)
    val refundCountdown = orderNeedsRefundCountdown(data)
    // When both countdowns apply, the refund interval wins. Otherwise the tick is one minute, even
    // when no countdown is running.
    val tickerMs = when {
        refundCountdown -> refundCountdownIntervalMs(data)
        selfActionCountdown -> 60_000L
        else -> 60_000L
    }
    // The ticker is off when neither countdown applies. Its nowMs value feeds both time checks
    // below.
    val nowMs = rememberMinuteTicker(active = refundCountdown || selfActionCountdown, intervalMs = tickerMs)
    val showRefundCountdown = refundCountdown && data.refund_status != 4
    if (showRefundCountdown && !refundRejectTimedOut(data, nowMs)) {
        RefundHandleCountdownText(
            order = data,
            modifier = Modifier
                .fillMaxWidth()
                .background(HeaderCream)
                .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 10.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFFE54545),
            textAlign = TextAlign.Center,
        )
        // Returning here keeps the hint text from also drawing under the refund line.
        return
    }
    // A null hint means no banner is drawn at all.
    val countdownText = orderSelfActionHint(data, isCustomer, nowMs) ?: return
    Text(
        text = countdownText,
        modifier = Modifier
            .fillMaxWidth()
            .background(HeaderCream)
            .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 10.dp),
        color = Color(0xFFE54545),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/*
 * Holds the click and callback handlers of the order detail screen, each of which first lowers one
 * dialog's visibility flag and then does its follow-up work. Most handlers pass a deferred
 * repository call and a success message to the screen's shared act routine, so every status
 * change goes through one path. The delete
 * confirmation is a two-step chain: dismissAndOpenConfirm raises the flag that closeDeleteDialog and
 * startDeleteOrder later lower. startDeleteOrder guards its coroutine launch with a busy flag, so a
 * repeated click cannot start a second delete job.
 */
// Click and callback handlers of the order detail screen that close dialogs, open payment,
// and start the refund and order-status actions.

private fun dismissThenAction(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    // The flag is lowered before the action runs, so the dialog is already hidden even if the
    // action throws.
    setMenuSheetShown(dialogOpen, false)
    action()
}

private fun dismissThenRun(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    // Same order as dismissThenAction: hide the dialog, then run the caller's action.
    setMenuSheetShown(dialogOpen, false)
    action()
}

private fun openPayBill(data: TradeOrderData?, dialogOpen: MutableState<Boolean>, context: Context) {
    // The dialog closes even when there is no order data to pay for.
    setMenuSheetShown(dialogOpen, false)
    if (data == null) return
    // The last argument is true only when paid_amount is strictly positive, so 0.0 counts as
    // unpaid. A non-null result from open is shown with AppToast.show, and a null result shows
    // nothing.
    OrderPayBillHelper.open(context, data.pay_channel, data.pay_trade_no, data.paid_amount > 0.0)?.let(AppToast::show)
}

private fun dismissAndOpenConfirm(dialogOpen: MutableState<Boolean>, confirmOpen: MutableState<Boolean>) {
    // Swaps one dialog for another. setDeleteDialogShown raises the confirmation flag that
    // closeDeleteDialog and startDeleteOrder lower again.
    setMenuSheetShown(dialogOpen, false)
    setDeleteDialogShown(confirmOpen, true)
}

private fun dismissManageThenAction(action: () -> Unit, dialogOpen: MutableState<Boolean>) {
    // Uses setMoreSheetShown, so this closes a different dialog from the one dismissThenAction
    // closes.
    setMoreSheetShown(dialogOpen, false)
    action()
}

private fun confirmManageRefund(
    data: TradeOrderData,
    dialogOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: OrderRepository,
    onRefund: (Long, Long) -> Unit,
    orderState: MutableState<TradeOrderData?>,
    refundList: MutableState<List<TradeRefundListItem>>
) {
    // The dialog is hidden before handleManageRefund starts, so the dialog cannot be confirmed
    // twice while that work runs.
    setMoreSheetShown(dialogOpen, false)
    handleManageRefund(scope, repository, onRefund, orderState, refundList, data)
}

private fun dismissManage(dialogOpen: MutableState<Boolean>) {
    setMoreSheetShown(dialogOpen, false)
}

private fun openPickedRefund(onRefund: (Long, Long) -> Unit, data: TradeOrderData, orderState: MutableState<TradeOrderData?>, refundList: MutableState<List<TradeRefundListItem>>, refundId: Long) {
    // The order and refund list are cleared before onRefund runs. The key still comes from the
    // data argument, so clearing orderState does not affect it.
    setRefundPickOrder(orderState, null)
    setRefundPickList(refundList, emptyList())
    // onRefund receives the key built by orderKey from the current order, plus the refund id.
    onRefund(orderKey(data), refundId)
}

/**
 * Clears the order and refund list like openPickedRefund does, but opens no refund.
 */
private fun dismissRefundPick(orderState: MutableState<TradeOrderData?>, refundList: MutableState<List<TradeRefundListItem>>) {
    setRefundPickOrder(orderState, null)
    setRefundPickList(refundList, emptyList())
}

private fun closeCloseTradeDialog(dialogOpen: MutableState<Boolean>) {
    // Closes the dialog without acting, leaving the order state untouched.
    setCloseTradeDialogShown(dialogOpen, false)
}

private fun closeOrderAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    act: (suspend () -> TradeOrderData, String, Boolean) -> Unit
) {
    // The dialog is closed first, then act gets the repository call as a lambda, so the close
    // request only runs when act invokes it.
    setCloseTradeDialogShown(dialogOpen, false)
    act({ cancelOrder(repository, tradeId) }, "\u4ea4\u6613\u5df2\u5173\u95ed", false)
}

private fun closeShipDialog(dialogOpen: MutableState<Boolean>) {
    // Cancels the delivery dialog and starts no action.
    setShipDialogShown(dialogOpen, false)
}

private fun deliverAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    act: (suspend () -> TradeOrderData, String, Boolean) -> Unit,
    plate: String
) {
    // plate is captured in the lambda, so shipOrder receives the value given at click
    // time.
    setShipDialogShown(dialogOpen, false)
    act({ shipOrder(repository, tradeId, plate) }, "\u5df2\u53d1\u8d27", false)
}

private fun closeReceiptDialog(dialogOpen: MutableState<Boolean>) {
    // Cancels the receipt dialog and starts no action.
    setReceiptDialogShown(dialogOpen, false)
}

private fun receiveAndAct(
    data: TradeOrderData,
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    act: (suspend () -> TradeOrderData, String, Boolean) -> Unit
) {
    setReceiptDialogShown(dialogOpen, false)
    act({ confirmReceipt(repository, tradeId) }, if (data.delivery_type == TradeDeliveryType.PICKUP) "已确认取到货，货款将分账给卖家" else "已确认到货，货款将分账给卖家", false)
}

private fun closeAgreeRefundDialog(dialogOpen: MutableState<Boolean>) {
    // Cancels the agree-refund dialog and starts no action.
    setAgreeRefundDialogShown(dialogOpen, false)
}

private fun agreeRefundAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    data: TradeOrderData,
    act: (suspend () -> TradeOrderData, String, Boolean) -> Unit
) {
    setAgreeRefundDialogShown(dialogOpen, false)
    act({ agreeRefund(repository, tradeId, data) }, "已同意退款", true)
}

private fun closeCancelRefundDialog(dialogOpen: MutableState<Boolean>) {
    // Cancels the revoke-refund dialog and starts no action.
    setCancelRefundDialogShown(dialogOpen, false)
}

private fun revokeRefundAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    data: TradeOrderData,
    act: (suspend () -> TradeOrderData, String, Boolean) -> Unit
) {
    setCancelRefundDialogShown(dialogOpen, false)
    // The same data object goes into cancelRefund that the caller held when the dialog was
    // confirmed.
    act({ cancelRefund(repository, tradeId, data) }, "已撤销退款", false)
}

private fun closeConfirmReturnDialog(dialogOpen: MutableState<Boolean>) {
    // Cancels the confirm-receipt-and-refund dialog and starts no action.
    setConfirmReturnDialogShown(dialogOpen, false)
}

private fun confirmReceiptRefundAndAct(
    dialogOpen: MutableState<Boolean>,
    repository: OrderRepository,
    tradeId: Long,
    data: TradeOrderData,
    act: (suspend () -> TradeOrderData, String, Boolean) -> Unit
) {
    setConfirmReturnDialogShown(dialogOpen, false)
    // Passes refreshOnFail = true, as agreeRefundAndAct does.
    act({ confirmRefundReturn(repository, tradeId, data) }, "已确认收货并退款", true)
}

private fun closeDeleteDialog(dialogOpen: MutableState<Boolean>) {
    // Lowers the confirmation flag that dismissAndOpenConfirm raised, and starts no delete.
    setDeleteDialogShown(dialogOpen, false)
}

private fun startDeleteOrder(scope: CoroutineScope, dialogOpen: MutableState<Boolean>, act: MutableState<Boolean>, repository: OrderRepository, tradeId: Long, onDeleted: () -> Unit) {
    // The confirmation dialog closes even when a running job causes the click to be ignored.
    setDeleteDialogShown(dialogOpen, false)
    // Ignore the click while a previous job is still running.
    if (readOrderActing(act)) return
    // The busy flag is set before launch, so a second click that arrives before the coroutine
    // starts still sees it and returns early.
    setOrderActing(act, true)
    // deleteOrderAction builds the coroutine body and receives the same busy flag along with
    // onDeleted.
    scope.launch(block = deleteOrderAction(repository, tradeId, onDeleted, act))
}

/**
 * The coroutine body startDeleteOrder launches: deleteOrder, which leaves via onDeleted on
 * success and clears the busy flag either way.
 */
private fun deleteOrderAction(
    repository: OrderRepository,
    tradeId: Long,
    onDeleted: () -> Unit,
    act: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = { deleteOrder(repository, tradeId, onDeleted, act) }
