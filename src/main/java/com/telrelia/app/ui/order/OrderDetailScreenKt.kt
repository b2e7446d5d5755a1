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

    var refundPickOrder by remember { mutableStateOf<TradeOrderData?>(null) }
    var refundPickList by remember { mutableStateOf<List<TradeRefundListItem>>(emptyList()) }
    /**
     * 待确认订单的地址：预填服务器地址，允许确认方选择或改点。
     * key=order_no|address，服务器地址变化时重新预填。
     */
    val localDoorAddress = remember(order.value?.order_no, order.value?.address) {
        mutableStateOf(order.value?.address.orEmpty())
    }
    /** 地址坐标；null 表示没有坐标，导航时按地址名称搜索。 */
    val localDoorLat = remember(order.value?.order_no, order.value?.address) {
        // A coordinate of exactly 0.0 counts as unset and becomes NaN.
        mutableStateOf(order.value?.latitude?.takeIf { it != 0.0 } ?: Double.NaN)
    }
    val localDoorLng = remember(order.value?.order_no, order.value?.address) {
        mutableStateOf(order.value?.longitude?.takeIf { it != 0.0 } ?: Double.NaN)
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

    /** 拉取退款列表：多条时弹出列表选择，否则直接打开对应退款详情。 */
    fun handleManageRefund(target: TradeOrderData) {
        scope.launch {
            runCatching { repo.listRefunds(orderKey(target)) }
                .onSuccess { list ->
                    if (list.size > 1) {
                        refundPickOrder = target
                        refundPickList = list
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

    /** 确认订单：需本方填写地址时先校验地址，再提交。 */
    fun confirmOrder(data: TradeOrderData) {
        // A buyer with delivery_type 0 confirms the receiving address, a seller with
        // delivery_type 1 the pickup address; every other case confirms without one.
        val delivery = data.my_role == "buyer" && data.delivery_type == 0
        val pickup = data.my_role == "seller" && data.delivery_type == 1
        val address = localDoorAddress.value.ifBlank { data.address }
        val successMessage = if (data.my_role == "buyer") "" else "已确认"
        val afterConfirm: (TradeOrderData) -> Unit = { updated ->
            if (updated.can_pay) onPay(orderKey(updated))
        }
        if (delivery || pickup) {
            when {
                address.isBlank() -> AppToast.show(if (delivery) "请先选择收货地址" else "请先选择自提地址")
                orderAddressNameMissing(address) -> {
                    AppToast.show("请修改地址信息，填写真实姓名")
                    if (localAddressId.value > 0) onEditAddress(localAddressId.value) else onPickAddress()
                }
                delivery -> act({ repo.confirmAddress(orderKey(data), address, localAddressId.value) }, successMessage, after = afterConfirm)
                else -> act({ repo.confirmPickup(orderKey(data), address, localAddressId.value) }, successMessage, after = afterConfirm)
            }
        } else {
            act({ repo.confirm(orderKey(data)) }, successMessage, after = afterConfirm)
        }
    }

    val context = LocalContext.current
    val menuVisible = remember { mutableStateOf(false) }
    val openingChat = remember { mutableStateOf(false) }
    var closeTradeOpen by remember { mutableStateOf(false) }
    var shipOpen by remember { mutableStateOf(false) }
    var receiptOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    var agreeRefundOpen by remember { mutableStateOf(false) }
    var cancelRefundOpen by remember { mutableStateOf(false) }
    var confirmReturnOpen by remember { mutableStateOf(false) }
    val pullState = rememberPullToRefreshState()

    LaunchedEffect(orderNo) { reload() }
    if (savedStateHandle != null) {
        // Address picker returned: the picked address replaces the local one.
        LaunchedEffect(savedStateHandle) {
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
        topBar = { OrderDetailScreenLambda123(data, onBack, menuVisible) },
        bottomBar = {
            if (data != null) {
                val key = orderKey(data)
                OrderDetailBottomBar(
                    order = data,
                    loading = acting.value || openingChat.value,
                    onContact = { OrderDetailScreenLambda158Lambda125Lambda124(data, scope, openingChat, repo, onOpenChat) },
                    onComplaint = onComplaint,
                    onConfirm = { confirmOrder(data) },
                    onPay = { onPay(key) },
                    onShip = { shipOpen = true },
                    onConfirmReceipt = { receiptOpen = true },
                    onRefund = onRefund,
                    onAgreeRefund = { agreeRefundOpen = true },
                    onRejectRefund = { onRejectRefund(data.refund_id, data.refund_updated_at.orEmpty()) },
                    onCancelRefund = { cancelRefundOpen = true },
                    onRequestIntervene = { onOpenRefundDetail(key, data.refund_id) },
                    onSubmitEvidence = { onSubmitEvidence(data) },
                    onConfirmReturn = { confirmReturnOpen = true },
                    onRejectReturn = { onRejectReturn(data.refund_id) },
                    onHandleRefund = { handleManageRefund(data) },
                    onViewFunds = {
                        OrderPayBillHelper.open(context, data.pay_channel, data.pay_trade_no, data.paid_amount > 0.0)
                            ?.let(AppToast::show)
                    },
                    onCloseTrade = { closeTradeOpen = true },
                    onMore = { menuVisible.value = true },
                )
            }
        },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing.value && !loading.value,
            onRefresh = { reload(keepLoading = true) },
            modifier = Modifier.fillMaxSize().padding(padding),
            state = pullState,
        ) {
            orderDetailRefreshContent(
                data, data?.can_confirm == true, data?.can_confirm == true, loading, error,
                localDoorAddress, localDoorLat, localDoorLng, onPickAddress, onOpenCompany, onOpenInfo,
            )
        }
    }

    if (data == null) return
    val key = orderKey(data)
    if (menuVisible.value) {
        OrderDetailMoreSheet(
            unreadCount = 0,
            canCancelOrder = data.can_cancel,
            onDismiss = { menuVisible.value = false },
            onCancelOrder = { menuVisible.value = false; closeTradeOpen = true },
            onDeleteOrder = if (orderCanDelete(data)) ({ menuVisible.value = false; deleteOpen = true }) else null,
            onCallSupport = {
                menuVisible.value = false
                OrderPayBillHelper.open(context, data.pay_channel, data.pay_trade_no, data.paid_amount > 0.0)
                    ?.let(AppToast::show)
            },
            onComplaint = { menuVisible.value = false; onComplaint() },
            onCancel = { menuVisible.value = false },
        )
    }
    refundPickOrder?.let { pick ->
        OrderRefundPickSheet(
            order = pick,
            refunds = refundPickList,
            onOpenRefund = { refundId ->
                refundPickOrder = null
                refundPickList = emptyList()
                onOpenRefundDetail(orderKey(pick), refundId)
            },
            onDismiss = {
                refundPickOrder = null
                refundPickList = emptyList()
            },
        )
    }
    if (closeTradeOpen) {
        OrderConfirmDialog(
            title = "确定关闭这笔交易？",
            confirmLabel = "关闭交易",
            danger = true,
            onDismiss = { closeTradeOpen = false },
            onConfirm = {
                closeTradeOpen = false
                act({ cancelOrder(repo, key) }, "交易已关闭")
            },
        )
    }
    if (shipOpen) {
        OrderShipDialog(
            initialCarNo = data.plate_no,
            onDismiss = { shipOpen = false },
            onConfirm = { plate ->
                shipOpen = false
                act({ shipOrder(repo, key, plate) }, "已发货")
            },
        )
    }
    if (receiptOpen) {
        OrderConfirmDialog(
            title = orderConfirmReceiptDialogTitle(data),
            confirmLabel = orderConfirmReceiptAction(data),
            message = orderConfirmReceiptDialogMessage(data),
            onDismiss = { receiptOpen = false },
            onConfirm = {
                receiptOpen = false
                act({ confirmReceipt(repo, key) }, "已确认收货")
            },
        )
    }
    if (deleteOpen) {
        AppConfirmDialog(
            title = "删除该订单？",
            message = "删除后不可恢复，确定删除吗？",
            onConfirm = {
                deleteOpen = false
                if (!acting.value) {
                    acting.value = true
                    scope.launch { deleteOrder(repo, key, onBack, acting) }
                }
            },
            onDismiss = { deleteOpen = false },
        )
    }
    if (agreeRefundOpen) {
        OrderConfirmDialog(
            title = "确认同意退款？",
            confirmLabel = "同意退款",
            message = "将按当前退款金额退回 ¥${formatOrderMoney(refundPayableAmount(data))}。",
            onDismiss = { agreeRefundOpen = false },
            onConfirm = {
                agreeRefundOpen = false
                act({ agreeRefund(repo, key, data) }, "已同意退款", refreshOnFail = true)
            },
        )
    }
    if (cancelRefundOpen) {
        OrderConfirmDialog(
            title = "确定撤销退款申请？",
            confirmLabel = "撤销退款",
            danger = true,
            onDismiss = { cancelRefundOpen = false },
            onConfirm = {
                cancelRefundOpen = false
                act({ cancelRefund(repo, key, data) }, "已撤销退款", refreshOnFail = true)
            },
        )
    }
    if (confirmReturnOpen) {
        OrderConfirmDialog(
            title = "确认已收到退货？",
            confirmLabel = "确认收货",
            message = "确认后退款将退回给买家。",
            onDismiss = { confirmReturnOpen = false },
            onConfirm = {
                confirmReturnOpen = false
                act({ confirmRefundReturn(repo, key, data) }, "已确认收货", refreshOnFail = true)
            },
        )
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
