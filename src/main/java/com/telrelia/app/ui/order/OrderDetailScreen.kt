/*
 * Holds the plumbing for the order detail screen: empty callbacks, accessor properties over
 * Compose states, factories for a few initial states, and the coroutine that reloads one order.
 * Every accessor reads and writes the wrapped state's value directly, so the screen and reload
 * share one set of MutableState objects. reload takes those states as arguments and changes them
 * in a fixed order: it raises an indicator, fetches the order, stores the result or an error, and
 * then clears the indicator. The local address and coordinates are filled from the order only
 * while they are still untouched and blank.
 */
package com.telrelia.app.ui.order

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.navigationBarsPadding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.telrelia.app.data.api.TradeDeliveryType
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.telrelia.app.ui.components.MineSubPageTopBar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.ui.components.ListErrorStatusText
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import com.telrelia.app.data.api.TradeOrderCompany
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.util.MapNavHelper
import com.telrelia.app.data.api.TradeOrderStatus
import androidx.compose.runtime.State
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.isVideoLikeUrl
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.media.toListCoverUrl
import com.telrelia.app.media.toPreviewImageUrl
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import com.telrelia.app.util.OrderPayBillHelper

// Small callbacks that do nothing, read and write helpers for the screen's
// compose states, and the function that reloads order detail in a coroutine.
// State setters used here and declared elsewhere in this file:
//   private fun setErrorMessage(state: MutableState<String?>, s: String?)
//   private fun setOrder(state: MutableState<TradeOrderData?>, data: TradeOrderData)
//   internal fun setLocalAddress(state: MutableState<String>, s: String)
private fun setErrorMessage(state: MutableState<String?>, s: String?) {
    state.value = s
}

// The JVM names keep these apart from the setters of the order and localAddress accessors below.
@JvmName("setOrderState")
internal fun setOrder(state: MutableState<TradeOrderData?>, data: TradeOrderData) {
    state.value = data
}

@JvmName("setLocalAddressState")
internal fun setLocalAddress(state: MutableState<String>, s: String) {
    state.value = s
}

private fun ignoreLong1(value: Long) = Unit
/**
 * Each of these functions ignores its arguments and returns Unit. It can be passed wherever a
 * callback of that shape is required, and calling it has no effect.
 */
private fun ignoreLong2(value: Long) = Unit
private fun ignoreOrder(data: TradeOrderData) = Unit
private fun ignoreLongText(value: Long, text: String) = Unit
private fun ignoreLong3(value: Long) = Unit
private fun ignoreLongPair(first: Long, second: Long) = Unit
private fun ignoreInt1(index: Int) = Unit
private fun noopAction1() = Unit
private fun noopAction2() = Unit
private fun noopAction3() = Unit
private fun noopAction4() = Unit
private fun noopAction5() = Unit
private fun ignoreInt2(index: Int) = Unit

/**
 * Getting or setting through any of these extension properties is the same as using the state's
 * value. A write therefore notifies Compose readers exactly as a direct value assignment would.
 */
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.refreshing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.acting: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.error: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<TradeOrderData?>.order: TradeOrderData?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Every call creates a new state that starts blank. reload treats a blank value as "not yet
 * filled" and may copy the order's address into it.
 */
private fun rememberOrderLocalAddress(): MutableState<String> = mutableStateOf("")

private var MutableState<String>.localAddress: String
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Every call creates a new state that starts at zero.
 */
private fun rememberOrderNoSelection(): MutableState<Long> = mutableStateOf(0L)

private var MutableState<Long>.orderNo: Long
    get() = value
    set(value) {
        this.value = value
    }

/**
 * NaN stands for "no coordinate". reload also writes NaN when the order has no latitude, so the
 * initial state and a missing value look the same.
 */
private fun rememberLocalLatitude(): MutableState<Double> = mutableStateOf(Double.NaN)

private var MutableState<Double>.localLat: Double
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Starts at NaN for the same reason as the latitude state, and reload writes NaN when the order's
 * longitude is null.
 */
private fun rememberLocalLongitude(): MutableState<Double> = mutableStateOf(Double.NaN)

private var MutableState<Double>.localLng: Double
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Starts false. While it stays false, reload may overwrite a blank local address with the order's
 * address.
 */
private fun rememberAddressTouched(): MutableState<Boolean> = mutableStateOf(false)

private var MutableState<Boolean>.addressTouched: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag64: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.menuSheetOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag67: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.moreSheetOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag70: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.closeTradeDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag73: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.shipDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag76: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.receiptDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag79: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.agreeRefundDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag82: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.confirmReturnDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag85: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.cancelRefundDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag88: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.deleteDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<TradeOrderData?>.currentOrder: TradeOrderData?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<TradeRefundListItem>>.refunds: List<TradeRefundListItem>
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag97: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag98: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag100: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag101: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Holds a suspendable loader that returns an order. The accessor only stores and returns the
 * lambda; it never invokes it.
 */
private var MutableState<suspend () -> TradeOrderData>.loadFunction: suspend () -> TradeOrderData
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.message: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<(TradeOrderData) -> Unit>.onLoaded: (TradeOrderData) -> Unit
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Returns at once and does all its work in a coroutine launched in scope. Callers must pass the
 * same state objects the screen reads, otherwise the results are never shown.
 */
internal fun reload(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    order: MutableState<TradeOrderData?>,
    loading: MutableState<Boolean>,
    repo: OrderRepository,
    orderNo: Long,
    error: MutableState<String?>,
    addressTouched: MutableState<Boolean>,
    localAddress: MutableState<String>,
    localLat: MutableState<Double>,
    localLng: MutableState<Double>,
    fromPull: Boolean = false
) {
    scope.launch {
        // Pull-to-refresh shows its own indicator; otherwise show loading only while no order is shown yet
        if (fromPull) {
            refreshing.refreshing = true
        } else {
            // The full loading indicator appears only on a first load. For example, if an order is
            // already shown, loading is set to false and the old content stays visible while the
            // new data is fetched.
            loading.loading = order.order == null
        }
        try {
            // Any exception thrown by detail is sent to onFailure instead of escaping the
            // coroutine. Either way the finally block still runs.
            runCatching {
                repo.detail(orderNo)
            }.onSuccess { data ->
                setOrder(order, data)
                setErrorMessage(error, null)
                // Fill the local address from the order unless the user has already edited it
                if (!addressTouched.addressTouched && localAddress.localAddress.isBlank()) {
                    setLocalAddress(localAddress, data.address)
                    // A null coordinate from the order becomes NaN, which matches the initial
                    // state.
                    localLat.localLat = data.latitude ?: Double.NaN
                    localLng.localLng = data.longitude ?: Double.NaN
                }
            }.onFailure { e ->
                setErrorMessage(error, repo.friendlyError(e, "加载失败"))
                if (fromPull) {
                    // Only a pull-to-refresh shows a toast. It displays the message just stored,
                    // or a separate fallback if that message is null.
                    AppToast.show(error.error ?: "刷新失败")
                }
            }
        } finally {
            // The finally block always clears loading, even if this run never raised it.
            // refreshing is cleared only when this run set it.
            loading.loading = false
            if (fromPull) refreshing.refreshing = false
        }
    }
}

/*
 * Builds the order-detail page's top bar and bottom action bar from caller-owned state. The top
 * bar takes its title from the order status, and its overflow icon only switches on a shared menu
 * flag. The bottom bar appears only for a loaded order. Its buttons either set one of the
 * passed-in MutableState flags to open a dialog or sheet, or pass the order to a callback. The
 * flags live with the caller, so writes here recompose whichever screen reads them.
 */
@Composable
internal fun OrderDetailTopBar(
    data: TradeOrderData?,
    onBack: () -> Unit,
    isMenuVisible: MutableState<Boolean>
) {
    // The order status is the page title; a blank status falls back to the generic title.
    val title = data?.let { orderStatusLabel(it) } ?: ""
    // While data is still null the title is empty, so the fallback title also shows before the
    // order loads.
    MineSubPageTopBar(
        title = title.ifBlank { "订单详情" },
        onBack = onBack,
        actions = { OrderDetailMenuButton(isMenuVisible) }
    )
}

@Composable
private fun OrderDetailMenuButton(isMenuVisible: MutableState<Boolean>) {
    // The tap only sets the flag to true; closing the menu is up to whoever reads isMenuVisible.
    IconButton(
        onClick = { isMenuVisible.value = true }
    ) {
        Icon(
            Icons.Filled.MoreVert,
            contentDescription = null
        )
    }
}

// Opens the conversation for this order; taps are ignored while a request is still running.
internal fun openOrderConversation(
    data: TradeOrderData,
    scope: CoroutineScope,
    openingChat: MutableState<Boolean>,
    repository: OrderRepository,
    onConversationOpened: (Long) -> Unit
) {
    // This guard drops a second tap while the first conversation request is still running.
    if (openingChat.value) return
    val oKey = orderKey(data)
    // A non-positive key from orderKey shows a toast and returns before openingChat is touched, so
    // the button stays usable.
    if (oKey <= 0L) {
        AppToast.show("无法打开会话")
        return
    }
    // The flag is set synchronously before the coroutine starts, so a quick second tap already
    // sees true.
    openingChat.value = true
    scope.launch {
        try {
            // The Long that openConversation returns goes straight to the callback. If the call
            // throws, the callback is skipped and the exception continues into the scope after the
            // finally block runs.
            onConversationOpened(repository.openConversation(oKey))
        } finally {
            // The flag is reset on success, failure and cancellation alike. Without this, one
            // failed request would lock the chat action for good.
            openingChat.value = false
        }
    }
}

@Composable
internal fun OrderDetailBottomActions(
    data: TradeOrderData?,
    scope: CoroutineScope,
    repository: OrderRepository,
    onConversationOpened: (Long) -> Unit,
    onComplaint: () -> Unit,
    onEditAddress: (Long) -> Unit,
    onPickAddress: () -> Unit,
    addressText: MutableState<String>,
    selectedAddressId: MutableState<Long>,
    orderNo: Long,
    onPay: (Long) -> Unit,
    addressTouched: MutableState<Boolean>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    performOrderAction: (suspend () -> TradeOrderData, String, (TradeOrderData) -> Unit) -> Unit,
    onRefund: (Long) -> Unit,
    onRejectRefund: (Long, String) -> Unit,
    onSubmitEvidence: (TradeOrderData) -> Unit,
    onRejectReturn: (Long) -> Unit,
    onOpenRefundDetail: (Long, Long) -> Unit,
    refundPickOrder: MutableState<TradeOrderData?>,
    refundPickList: MutableState<List<TradeRefundListItem>>,
    context: Context,
    hideBottomBar: MutableState<Boolean>,
    openingChat: MutableState<Boolean>,
    showShipDialog: MutableState<Boolean>,
    showReceiptDialog: MutableState<Boolean>,
    showAgreeRefundDialog: MutableState<Boolean>,
    showCancelRefundDialog: MutableState<Boolean>,
    showConfirmReturnDialog: MutableState<Boolean>,
    showCloseTradeDialog: MutableState<Boolean>,
    showMoreSheet: MutableState<Boolean>
) {
    // All three checks must pass. For example, a loaded order with hideBottomBar set renders
    // nothing. Reading hideBottomBar.value during composition subscribes to it, so setting the
    // flag later removes the bar on the next recomposition.
    if (data != null &&
        !hideBottomBar.value &&
        showOrderDetailBottomBar(data)
    ) {
        // The leading arguments are positional and most are () -> Unit, so they must stay in the
        // bar's parameter order. A swap still compiles but wires buttons to the wrong handlers.
        OrderDetailBottomBar(
            data,
            openingChat.value,
            { openOrderConversation(data, scope, openingChat, repository, onConversationOpened) },
            onComplaint,
            {
                // This handler is given the address states along with the shared action routine,
                // so it can change state that the address block and the bottom bar read.
                orderDetailConfirm(
                    data, onEditAddress, onPickAddress, addressText, selectedAddressId, repository,
                    orderNo, onPay, addressTouched, latitude, longitude, performOrderAction
                )
            },
            { payOrder(onPay, data) },
            { openShipDialog(showShipDialog) },
            { openReceiptDialog(showReceiptDialog) },
            onRefund,
            { openAgreeRefundDialog(showAgreeRefundDialog) },
            { openRefund(onRejectRefund, data) },
            { openCancelRefundDialog(showCancelRefundDialog) },
            onRequestIntervene = { forwardOrder(onSubmitEvidence, data) },
            onSubmitEvidence = { forwardOrder(onSubmitEvidence, data) },
            onConfirmReturn = { openConfirmReturnDialog(showConfirmReturnDialog) },
            onRejectReturn = { openRefundById(onRejectReturn, data) },
            onHandleRefund = { manageRefund(data, scope, repository, onOpenRefundDetail, refundPickOrder, refundPickList) },
            onViewFunds = { openPayBill(context, data) },
            onCloseTrade = { openCloseTradeDialog(showCloseTradeDialog) },
            onMore = { openMoreSheet(showMoreSheet) },
            showEvidence = true
        )
    }
}

/*
 * Renders the body of an order detail screen inside a pull-to-refresh box, plus small helpers that
 * close a dialog by clearing its visibility flag. The body reads loading and error state, then
 * works out who may edit the address from my_role, delivery_type and the two caller permission
 * flags. It lays any picked address and coordinates over the order's own values before passing
 * them to the address block. Cancel and quick-verify callbacks go on to the main card.
 */
// Content of the pull-to-refresh box: a spinner while loading, an error text when
// the order is missing, otherwise the scrollable order detail.
@Composable
internal fun BoxScope.orderDetailRefreshContent(
    data: TradeOrderData?,
    buyerMayEditAddress: Boolean,
    sellerMayEditAddress: Boolean,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedAddress: MutableState<String>,
    selectedLatitude: MutableState<Double>,
    selectedLongitude: MutableState<Double>,
    onSelectAddress: () -> Unit,
    onCancelOuterOrder: (Int) -> Unit,
    onQuickVerifyOuterOrder: (Int) -> Unit,
) {
    // Loading is checked first, so the spinner shows even when older data is present; a null order
    // shows the error text only after loading ends, with a fixed message when error is null.
    when {
        loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ListErrorStatusText(error.value ?: "订单不存在")
        }
        else -> {
            // Only a buyer on delivery_type 0 or a seller on delivery_type 1 can edit, and only
            // when the matching caller flag allows it; either case makes the address block
            // editable.
            val buyerAddressEditable =
                data.my_role == "buyer" && data.delivery_type == TradeDeliveryType.EXPRESS && buyerMayEditAddress
            val sellerChooseSelf =
                data.my_role == "seller" && data.delivery_type == TradeDeliveryType.PICKUP && sellerMayEditAddress
            // A blank picked address or non-finite picked coordinates fall back to the order's own values.
            val effectiveAddress = selectedAddress.value.ifBlank { data.address }
            // For example, a picked latitude of NaN yields data.latitude, while 0.0 is finite and
            // is kept.
            val effectiveLatitude = selectedLatitude.value.takeIf { it.isFinite() } ?: data.latitude
            val effectiveLongitude = selectedLongitude.value.takeIf { it.isFinite() } ?: data.longitude
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                OrderProgressTimeline(data)
                // The banner is told whether the merged address is still blank, meaning it was
                // neither picked nor set on the order.
                OrderDetailStatusBanner(data, effectiveAddress.isBlank())
                // The prompt text depends on the seller case, while the placeholder text depends
                // on delivery_type alone.
                OrderAddressTopBlock(
                    effectiveAddress,
                    effectiveLatitude,
                    effectiveLongitude,
                    buyerAddressEditable || sellerChooseSelf,
                    if (sellerChooseSelf) "请选择自提地址" else "请选择收货地址",
                    if (data.delivery_type == TradeDeliveryType.PICKUP) "待卖家填写" else "待买家填写",
                    onSelectAddress,
                )
                Column(Modifier.padding(12.dp)) {
                    OrderDetailMainCard(
                        data,
                        onCancelOuterOrder,
                        onQuickVerifyOuterOrder,
                    )
                }
            }
        }
    }
}

internal fun hideDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
}

/**
 * The flag is cleared before onConfirm runs, so the dialog is already marked hidden while the
 * callback executes.
 */
private fun hideDialogThenInvoke(onConfirm: () -> Unit, dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
    onConfirm()
}

/**
 * Same order as above: hide first, then invoke onConfirm.
 */
private fun hideDialogAndInvoke(onConfirm: () -> Unit, dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
    onConfirm()
}

/*
 * Draws an order's progress as a horizontal row of equal-width steps, each made of a dot, two
 * half-width connector lines and a one-line caption. The step list comes from orderProgressSteps,
 * or from orderRefundHandlingSteps while refunding. It is remembered against the order fields it
 * depends on. From the steps' done and current flags the code works out one active index, and that
 * index decides which connectors are painted green. compact drops the cream background and shrinks
 * the padding and caption spacing.
 */
// Order progress timeline: a row of steps, each with a dot, connecting lines and a caption.
@Composable
fun OrderProgressTimeline(
    order: TradeOrderData,
    refunding: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The list is rebuilt only when one of these keys changes, so an order field that is not
    // listed here will not refresh the steps.
    val steps = remember(
        order.status,
        order.delivery_type,
        order.paid_at,
        order.shipped_at,
        order.plate_no,
        order.paid_amount,
        order.refund_status,
        refunding,
    ) {
        if (refunding) orderRefundHandlingSteps(order) else orderProgressSteps(order)
    }
    // If no step is marked current, this falls back to 0 instead of -1.
    val currentIndex = steps.indexOfFirst { it.current }.coerceAtLeast(0)
    val lastIndex = steps.lastIndex
    val lastDoneIndex = steps.indexOfLast { it.done }
    // The active index is where the green line stops. With steps 0 and 1 done and step 2 current,
    // lastDoneIndex is 1 and currentIndex is 2, so activeIndex becomes 2 and the line runs green
    // into the current dot. If the current step is not right after the last done one, the green
    // line stops at the last done step. If no step is done, the index is -1 and every connector
    // stays grey.
    val activeIndex = if (lastDoneIndex < 0) -1 else if (currentIndex == lastDoneIndex + 1) currentIndex else lastDoneIndex
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (compact) Color.Transparent else HeaderCream)
            .padding(
                start = if (compact) 0.dp else 8.dp,
                top = if (compact) 2.dp else 14.dp,
                end = if (compact) 0.dp else 8.dp,
                bottom = if (compact) 2.dp else 8.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each step has a left half-line and a right half-line. The right half of step i and the
        // left half of step i+1 meet, and both are green exactly when i+1 is at or below
        // activeIndex.
        steps.forEachIndexed { index, step ->
            val leftConnectorColor = when {
                // The first step's left half and the last step's right half are transparent, so
                // the line neither starts before the first dot nor runs past the last.
                index == 0 -> Color.Transparent
                index <= activeIndex -> OrderGreen
                else -> OrderProgressLine
            }
            val rightConnectorColor = when {
                index == lastIndex -> Color.Transparent
                index < activeIndex -> OrderGreen
                else -> OrderProgressLine
            }
            val dotSize = if (step.current) 10.dp else 8.dp
            // weight(1f) gives every step the same width, so the dots are evenly spaced however
            // long the labels are.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Equal-weight lines on both sides of the fixed 16dp dot box keep the dot
                    // centred in its column.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(2.dp)
                            .background(leftConnectorColor),
                    )
                    Box(
                        modifier = Modifier.size(16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The current step gets a faint 16dp halo in its accent colour behind a
                        // 10dp dot, while other steps show a plain 8dp dot.
                        if (step.current) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .clip(CircleShape)
                                    .background(step.accent.copy(alpha = 0.22f)),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .clip(CircleShape)
                                .background(step.accent),
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(2.dp)
                            .background(rightConnectorColor),
                    )
                }
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(if (compact) 1.dp else 6.dp))
                // Steps that are done or current use their accent colour, and pending steps are
                // grey. The text is limited to one ellipsized line so the row height stays the
                // same.
                Text(
                    text = step.label,
                    color = if (step.current || step.done) step.accent else Color(0xFFB0B0B0),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (step.current) FontWeight.SemiBold else FontWeight.Normal,
                    style = androidx.compose.ui.text.TextStyle(
                        lineHeight = 13.sp,
                        platformStyle = androidx.compose.ui.text.PlatformTextStyle(
                            includeFontPadding = false,
                        ),
                    ),
                )
            }
        }
    }
}

/*
 * Renders the order's address header from one raw address string, which parseOrderAddress splits
 * into name, phone and address-line parts. Whether an address exists and the editable flag
 * together decide three things: the text shown, its colour, and where taps go. In editable mode
 * taps go to the caller's onClick. In read-only mode they go to openAmapNavigation, which gets the
 * parsed line and the optional coordinates.
 */
// Order address block: the address card with its hint, a navigation button, an address picker arrow
// and the name and phone line.
@Composable
fun OrderAddressTopBlock(
    address: String,
    latitude: Double?,
    longitude: Double?,
    editable: Boolean,
    emptyEditableHint: String,
    emptyReadonlyHint: String,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    val parsed = parseOrderAddress(address)
    val hasRaw = address.isNotBlank()
    // If parsing yields a blank line, the trimmed raw address is shown instead, so a non-blank
    // address always has something to display.
    val line = parsed.line.trim().ifBlank { address.trim() }
    // A blank address shows a placeholder hint, and the editable flag picks which of the two hints
    // appears.
    val displayMain = when {
        !hasRaw -> if (editable) emptyEditableHint else emptyReadonlyHint
        line.isBlank() -> address
        else -> line
    }
    // Blank parts are dropped before joining with two spaces, so a lone phone shows without
    // padding. If both parts are blank the result is empty and the second row is skipped.
    val nameLine = listOf(parsed.name, parsed.phone).filter { it.isNotBlank() }.joinToString("  ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(androidx.compose.ui.graphics.Color.White)
            .then(
                when {
                    // The whole block is tappable only when the address is empty and editable, or
                    // filled and read-only. An editable block that already has an address gets no
                    // block-level click, so the arrow icon is its only way to reach onClick.
                    !hasRaw && editable -> Modifier.clickable(onClick = onClick)
                    line.isNotBlank() && !editable -> Modifier.clickable {
                        openNavFromAddressBlock(ctx, line, latitude, longitude)
                    }
                    else -> Modifier
                }
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = androidx.compose.ui.graphics.Color(0xFF333333),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the text all leftover width, keeping the button or arrow pinned at
            // the right.
            Text(
                text = displayMain,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = if (!hasRaw) androidx.compose.ui.graphics.Color(0xFFBBBBBB) else androidx.compose.ui.graphics.Color(0xFF1D232F),
                lineHeight = 22.sp,
            )
            // Uses the same condition as the block click, so the button and the block both open
            // navigation with identical arguments.
            if (line.isNotBlank() && !editable) {
                Spacer(modifier = Modifier.width(8.dp))
                OrderBarOutlined(
                    label = "导航",
                    loading = false,
                    onClick = { openNavFromAddressBlock(ctx, line, latitude, longitude) },
                    small = true,
                )
            }
            if (editable) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowRight,
                    contentDescription = "选择地址",
                    modifier = Modifier
                        .clickable(onClick = onClick)
                        .size(20.dp),
                    tint = androidx.compose.ui.graphics.Color(0xFFCCCCCC),
                )
            }
        }
        if (nameLine.isNotBlank()) {
            Text(
                text = nameLine,
                fontSize = 13.sp,
                color = androidx.compose.ui.graphics.Color(0xFF666666),
                modifier = Modifier.padding(start = 28.dp, top = 6.dp),
            )
        }
    }
}

/*
 * Renders the company header on an order detail screen. It shows a tappable row with the company's
 * cover image, its name, an optional completed-order count and a trailing status label, followed
 * by a thin divider. Nothing is drawn when the company is missing or its id is not positive.
 * Tapping anywhere on the row passes the company id to the caller's callback. A private helper
 * opens map navigation for an address and shows a toast whenever the map helper returns a hint
 * string.
 */
// 调起地图导航；返回提示文案时弹出 Toast
private fun openNavFromAddressBlock(
    context: Context,
    addressText: String?,
    lat: Double?,
    lng: Double?,
) {
    val hint = MapNavHelper.open(context, addressText.orEmpty(), lat, lng) ?: return
    AppToast.show(hint)
}

@Composable
fun OrderCompanyHeader(
    company: TradeOrderCompany?,
    onOpenCompany: (Int) -> Unit,
) {
    // A null company, or an id of zero or below, emits nothing, so the callback never receives a
    // non-positive id.
    if (company == null || company.company_id <= 0) return
    val context = LocalContext.current
    val companyOpen = company.available
    // The remembered lambda is keyed on both company and callback, so the click handler keeps the
    // same instance across recompositions until either of them changes.
    val headerClick = remember(company, onOpenCompany) { { onOpenCompany(company.company_id) } }
    Column(
        modifier = Modifier.padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = headerClick)
                .padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The raw cover URL is resolved with the context before display, then clipped to a 36
            // dp square with 6 dp corners.
            MediaCover(
                url = resolveCompanyCoverUrl(context, company.cover_url),
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(6.dp)),
                showPlayBadge = false,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the name column the width left over after the cover and trailing
            // label, so a long name is cut off with an ellipsis rather than pushing the label
            // away.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank name falls back to the default label, so "  " shows that label and "
                // Acme " shows "Acme".
                Text(
                    text = company.company_name.trim().ifBlank { "企业" },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF1D232F),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count appears only for an available company with a positive count, so a
                // closed company with 12 orders shows no count.
                if (companyOpen && company.completed_order_count > 0) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "成交量 ${company.completed_order_count}",
                        fontSize = 12.sp,
                        color = Color(0xFF999999),
                        maxLines = 1,
                    )
                }
            }
            // The row stays clickable even when the closed label is shown.
            Text(
                text = if (!companyOpen) "已关闭" else "进TA的企业 >",
                fontSize = 13.sp,
                color = Color(0xFF999999),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
    }
}

/*
 * Draws the main card of an order detail view from one TradeOrderData: a company header, a
 * tappable snapshot row, then label and value lines for price, quantity, parties, order number and
 * money. The caller passes callbacks for opening the company and the info item, and row taps go
 * through openOrderInfo. Which money lines appear depends on the amounts and on the status read
 * through TradeOrderStatus.from. showRefundProgress turns off the refund progress line.
 */
@Composable
fun OrderDetailMainCard(
    data: TradeOrderData,
    onOpenCompany: (Int) -> Unit,
    onOpenInfo: (Int) -> Unit,
    /** 为 false 时不显示「退款进度」 */
    showRefundProgress: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        // The header gets the whole company value together with the caller's onOpenCompany
        // callback.
        OrderCompanyHeader(data.company, onOpenCompany)
        // 供需信息行：info_id 有效时可点击
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = data.info_id > 0) { orderOpenInfo(data, onOpenInfo) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            OrderSnapshotCover(
                data.cover_url.orEmpty(),
                !data.info_available,
                72.dp
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = data.title.ifBlank { "供求信息" },
                fontSize = 15.sp,
                color = Color(0xFF1D232F),
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(12.dp))
        // Only price_type 1 is labelled as a deposit; any other value, 0 included, shows the
        // transaction price label.
        val priceLabel = if (data.price_type == 1) "订金" else "成交价"
        InfoLine(priceLabel, "¥${formatOrderPrice(data.price)}")
        InfoLine("数量", "${trimQty(data.quantity)} 吨")
        InfoLine("质量", data.quality.ifBlank { "—" })
        InfoLine("配送方式", orderDeliveryLabel(data))
        // A blank party name falls back to that party's numeric id.
        InfoLine("买方", data.buyer_name.ifBlank { data.buyer_id.toString() })
        InfoLine("卖方", data.seller_name.ifBlank { data.seller_id.toString() })
        OrderNoRow(data)
        if (data.plate_no.isNotBlank()) {
            InfoLine("车牌号", data.plate_no)
        }
        val st = TradeOrderStatus.from(data.status)
        // Custody and remaining amounts need a positive paid amount and a non-final status; for
        // example, paid 500.0 with status COMPLETED hides both lines.
        val showCustodyAndRemaining = data.paid_amount > 0.0 &&
            st != TradeOrderStatus.COMPLETED &&
            st != TradeOrderStatus.CANCELLED &&
            st != TradeOrderStatus.REFUNDED
        if (showCustodyAndRemaining) {
            InfoLine("已托管", "¥${formatOrderMoney(data.paid_amount)}")
        }
        if (data.refund_amount > 0.0) {
            InfoLine(
                "已退款",
                "¥${formatOrderMoney(data.refund_amount)}",
                valueColor = Color(0xFFE54545)
            )
        }
        if (data.pending_refund_amount > 0.0) {
            InfoLine(
                "待确认退款",
                "¥${formatOrderMoney(data.pending_refund_amount)}",
                valueColor = Color(0xFFE54545)
            )
        }
        if (showRefundProgress) {
            // refund_status_text wins when it is not blank. Otherwise status_text is used, but
            // only for the refund-requested or refunded codes. Any other status gives an empty
            // string, so the line is skipped.
            val refundProgress = data.refund_status_text.trim().ifBlank {
                when (data.status) {
                    TradeOrderStatus.REFUND_REQUESTED.code,
                    TradeOrderStatus.REFUNDED.code -> data.status_text.trim()
                    else -> ""
                }
            }
            if (refundProgress.isNotBlank()) {
                InfoLine("退款进度", refundProgress, valueColor = Color(0xFFE54545))
            }
        }
        // Uses the same condition as the custody line, but is drawn last, after the refund lines.
        if (showCustodyAndRemaining) {
            InfoLine("剩余结算", "¥${formatOrderMoney(data.remaining_amount)}")
        }
    }
}

/*
 * Lays out a fixed-width grey label beside a value that takes the rest of the row, turns a raw
 * refund attachment string into a video or image preview item, and wraps state writes and one
 * state read in named functions. Preview building trims the input, resolves it once, then picks
 * the item kind from both the raw and resolved forms. The setters share no state of their own;
 * each writes only the state object it is given.
 */
// A single-line label and value row, the media preview resolver for refunds, and small
// state setter helpers used by the order detail screen.

@Composable
private fun InfoLine(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF1D232F)
) {
    // Top alignment keeps a value that wraps onto several lines level with the first line of its
    // label.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 88dp width lines values up in one column across rows; a longer label wraps
        // inside it.
        Text(
            text = label,
            modifier = Modifier.width(88.dp),
            color = Color(0xFF999999),
            fontSize = 15.sp
        )

        // weight(1f) gives the value all width left after the label.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 15.sp
        )
    }
}

/**
 * Blank or whitespace-only input yields null, so callers can drop empty entries.
 */
internal fun refundMediaPreviewItem(raw: String): DetailMediaPreviewItem? {
    val normalizedRaw = raw.trim()
    if (normalizedRaw.isBlank()) return null
    // Fall back to the raw value whenever a resolver yields a blank URL
    val resolved = resolveMediaUrl(normalizedRaw).ifBlank { normalizedRaw }
    // Both forms are checked because resolving can change the string; a match on either gives a
    // Video with the resolved URL and a null second argument.
    return if (isVideoLikeUrl(normalizedRaw) || isVideoLikeUrl(resolved)) {
        DetailMediaPreviewItem.Video(resolved, null)
    } else {
        // Since resolved is never blank here, cover and preview URLs are never blank either.
        val imageCover = toListCoverUrl(normalizedRaw).ifBlank { resolved }
        val imagePreview = toPreviewImageUrl(normalizedRaw).ifBlank { resolved }
        DetailMediaPreviewItem.Image(
            display = imageCover,
            preview = imagePreview
        )
    }
}

/**
 * Writing a MutableState value makes composables that read it recompose.
 */
private fun setStringState39(state: MutableState<String>, s: String) { state.value = s }

private fun setTradeOrderDataState42(state: MutableState<TradeOrderData?>, s: TradeOrderData?) { state.value = s }

internal fun setStringState46(state: MutableState<String>, s: String) { state.value = s }

internal fun setRefundPickOrder(state: MutableState<TradeOrderData?>, s: TradeOrderData?) { state.value = s }

internal fun setRefundPickList(state: MutableState<List<TradeRefundListItem>>, s: List<TradeRefundListItem>) { state.value = s }

private fun setSuspendLoaderState104(state: MutableState<(suspend () -> TradeOrderData?)?>, s: (suspend () -> TradeOrderData?)?) { state.value = s }

private fun setStringState107(state: MutableState<String?>, s: String?) { state.value = s }

private fun setOrderActionState110(state: MutableState<((TradeOrderData) -> Unit)?>, s: ((TradeOrderData) -> Unit)?) { state.value = s }

/**
 * Dialog flag setters for the order detail dialogs, through the flag accessors above.
 */
internal fun setMenuSheetShown(state: MutableState<Boolean>, value: Boolean) { state.menuSheetOpen = value }

internal fun setMoreSheetShown(state: MutableState<Boolean>, value: Boolean) { state.moreSheetOpen = value }

internal fun setCloseTradeDialogShown(state: MutableState<Boolean>, value: Boolean) { state.closeTradeDialogOpen = value }

internal fun setShipDialogShown(state: MutableState<Boolean>, value: Boolean) { state.shipDialogOpen = value }

internal fun setReceiptDialogShown(state: MutableState<Boolean>, value: Boolean) { state.receiptDialogOpen = value }

internal fun setAgreeRefundDialogShown(state: MutableState<Boolean>, value: Boolean) { state.agreeRefundDialogOpen = value }

internal fun setConfirmReturnDialogShown(state: MutableState<Boolean>, value: Boolean) { state.confirmReturnDialogOpen = value }

internal fun setCancelRefundDialogShown(state: MutableState<Boolean>, value: Boolean) { state.cancelRefundDialogOpen = value }

internal fun setDeleteDialogShown(state: MutableState<Boolean>, value: Boolean) { state.deleteDialogOpen = value }

internal fun readOrderActing(state: MutableState<Boolean>): Boolean = state.acting

internal fun setOrderActing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readIntState111(state: State<Int>): Int = state.value

/**
 * Passes both arguments unchanged to orderOpenInfo.
 */
internal fun orderOpenInfoFromMainCard258(item: TradeOrderData, onOpenInfo: (Int) -> Unit) { orderOpenInfo(item, onOpenInfo) }

/**
 * 订单/退款详情的「更多」面板。只显示调用方给出的操作：联系客服（unreadCount 大于 0 时带未读数）、返回首页、
 * 我的订单、意见反馈、查看钱款、投诉、退款管理、删除订单。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailMoreSheet(
    unreadCount: Int,
    canCancelOrder: Boolean,
    onDismiss: () -> Unit,
    onOpenCustomerService: (() -> Unit)? = null,
    onGoHome: (() -> Unit)? = null,
    onOpenOrders: (() -> Unit)? = null,
    onOpenFeedback: (() -> Unit)? = null,
    onViewFunds: (() -> Unit)? = null,
    onCancel: () -> Unit,
    onCancelOrder: () -> Unit = {},
    onComplaint: (() -> Unit)? = null,
    onManageRefund: (() -> Unit)? = null,
    onDeleteOrder: (() -> Unit)? = null,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 8.dp)) {
            if (canCancelOrder) OrderMoreSheetRow("关闭交易", onCancelOrder)
            onOpenCustomerService?.let {
                OrderMoreSheetRow(if (unreadCount > 0) "联系客服（$unreadCount）" else "联系客服", it)
            }
            onGoHome?.let { OrderMoreSheetRow("返回首页", it) }
            onOpenOrders?.let { OrderMoreSheetRow("我的订单", it) }
            onOpenFeedback?.let { OrderMoreSheetRow("意见反馈", it) }
            onViewFunds?.let { OrderMoreSheetRow("查看钱款", it) }
            onComplaint?.let { OrderMoreSheetRow("投诉", it) }
            onManageRefund?.let { OrderMoreSheetRow("退款管理", it) }
            onDeleteOrder?.let { OrderMoreSheetRow("删除订单", it) }
            OrderMoreSheetRow("取消", onCancel)
        }
    }
}

/*
 * Drives the order detail screen's actions and its refreshable content. orderDetailConfirm checks
 * the loaded order's role and delivery type, validates the chosen address, and passes a repository
 * call to performOrderAction, the screen's shared action routine that owns the loading, error and
 * payee-retry states. Its
 * success callback writes the returned address and coordinates back into screen state and may
 * start payment. Small helpers each raise one dialog flag or forward order fields to a callback.
 * OrderDetailContent wraps the detail panel in pull-to-refresh, which reloads the order into the
 * same states.
 */
// 确认按钮：按角色和配送方式校验地址后提交订单动作。
private fun orderDetailConfirm(
    detail: TradeOrderData,
    navigateToAddress: (Long) -> Unit,
    navigateToAddressCreate: () -> Unit,
    addressText: MutableState<String>,
    selectedAddressId: MutableState<Long>,
    repository: OrderRepository,
    orderId: Long,
    onPayClick: (Long) -> Unit,
    addressTouched: MutableState<Boolean>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    performOrderAction: (suspend () -> TradeOrderData, String, (TradeOrderData) -> Unit) -> Unit
) {
    // Only a buyer with delivery_type 0 gets the delivery address checks; a seller with
    // delivery_type 0 matches neither flag and falls through to the last branch.
    val delivery = detail.my_role == "buyer" && detail.delivery_type == TradeDeliveryType.EXPRESS
    val pickup = detail.my_role == "seller" && detail.delivery_type == TradeDeliveryType.PICKUP
    // An address typed or picked into addressText wins; when it is empty or only whitespace, the
    // address stored on the order is used instead.
    val address = addressText.value.ifBlank { detail.address }
    // Buyers get an empty success message; any other role, including an unknown one, gets the
    // confirmation text.
    val successMessage = if (detail.my_role == "buyer") "" else "已确认"

    if (delivery) {
        when {
            // A blank address stops here with a toast, and no request is sent.
            address.isBlank() -> AppToast.show("请先选择收货地址")
            // When the address lacks a real name, no request is sent. The user is sent to edit the
            // selected saved address if its id is positive, and otherwise to create a new one.
            orderAddressNameMissing(address) -> {
                AppToast.show("请修改地址信息，填写真实姓名")
                if (selectedAddressId.value > 0) navigateToAddress(selectedAddressId.value)
                else navigateToAddressCreate()
            }
            else -> performOrderAction(
                {
                    repository.confirmAddress(
                        id = orderId,
                        address = address,
                        addressId = selectedAddressId.value
                    )
                },
                successMessage
            ) { updated ->
                addressTouched.value = false
                // Copies the server's address back, so a later confirm starts from what the order
                // now holds rather than the local edit.
                addressText.value = updated.address
                // A missing coordinate is stored as NaN because the state holds a non-null Double,
                // so readers must test isNaN rather than null.
                latitude.value = updated.latitude ?: Double.NaN
                longitude.value = updated.longitude ?: Double.NaN
                // Payment starts right after confirmation only when the updated order says it can
                // be paid. It uses the key of that updated order, not the older detail.
                if (updated.can_pay) onPayClick(orderKey(updated))
            }
        }
    } else if (pickup) {
        // Same checks and the same confirmAddress call as the delivery branch, but with the
        // pickup-address toast text.
        when {
            address.isBlank() -> AppToast.show("请先选择自提地址")
            orderAddressNameMissing(address) -> {
                AppToast.show("请修改地址信息，填写真实姓名")
                if (selectedAddressId.value > 0) navigateToAddress(selectedAddressId.value)
                else navigateToAddressCreate()
            }
            else -> performOrderAction(
                {
                    repository.confirmAddress(
                        id = orderId,
                        address = address,
                        addressId = selectedAddressId.value
                    )
                },
                successMessage
            ) { updated ->
                addressTouched.value = false
                // As in the delivery branch, the returned address and coordinates replace the
                // local state, with NaN for absent coordinates.
                addressText.value = updated.address
                latitude.value = updated.latitude ?: Double.NaN
                longitude.value = updated.longitude ?: Double.NaN
                if (updated.can_pay) onPayClick(orderKey(updated))
            }
        }
    } else {
        // Every other role and delivery-type combination skips the address checks and calls
        // confirmPickup, even with a blank address. On success only the payment step can run;
        // address, coordinates and the touched flag are left untouched.
        performOrderAction(
            { repository.confirmPickup(orderId, address, selectedAddressId.value) },
            successMessage
        ) { updated -> if (updated.can_pay) onPayClick(orderKey(updated)) }
    }
}

/**
 * Pays with the key of the order as currently shown, without reloading it first.
 */
private fun payOrder(onPayClick: (Long) -> Unit, detail: TradeOrderData) {
    onPayClick(orderKey(detail))
}

/**
 * Each openDialog helper only sets its flag to true; nothing here sets it back to false.
 */
private fun openShipDialog(showShipDialog: MutableState<Boolean>) {
    showShipDialog.value = true
}

private fun openReceiptDialog(showReceiptDialog: MutableState<Boolean>) {
    showReceiptDialog.value = true
}

private fun openAgreeRefundDialog(showAgreeRefundDialog: MutableState<Boolean>) {
    showAgreeRefundDialog.value = true
}

/**
 * A null refund_updated_at is passed as an empty string.
 */
private fun openRefund(onRefundClick: (Long, String) -> Unit, detail: TradeOrderData) {
    onRefundClick(detail.refund_id, detail.refund_updated_at ?: "")
}

private fun openCancelRefundDialog(showCancelRefundDialog: MutableState<Boolean>) {
    showCancelRefundDialog.value = true
}

/**
 * Hands the whole order to the callback unchanged.
 */
private fun forwardOrder(onClick: (TradeOrderData) -> Unit, detail: TradeOrderData) {
    onClick(detail)
}

private fun openConfirmReturnDialog(showConfirmReturnDialog: MutableState<Boolean>) {
    showConfirmReturnDialog.value = true
}

/**
 * Passes only refund_id.
 */
private fun openRefundById(onClick: (Long) -> Unit, detail: TradeOrderData) {
    onClick(detail.refund_id)
}

private fun manageRefund(
    detail: TradeOrderData,
    scope: CoroutineScope,
    repository: OrderRepository,
    onRefundHandled: (Long, Long) -> Unit,
    refundPickOrder: MutableState<TradeOrderData?>,
    refundPickList: MutableState<List<TradeRefundListItem>>
) {
    // handleManageRefund takes the same values in a different order, with detail last.
    handleManageRefund(scope, repository, onRefundHandled, refundPickOrder, refundPickList, detail)
}

// 打开支付账单，失败时提示返回的信息。
private fun openPayBill(context: Context, detail: TradeOrderData) {
    // The last argument is true only for a positive paid_amount; zero or negative amounts pass
    // false.
    val message = OrderPayBillHelper.open(
        context,
        detail.pay_channel,
        detail.pay_trade_no,
        detail.paid_amount > 0.0
    )
    // A null result means nothing is shown; any non-null message is shown as a toast.
    if (message != null) {
        AppToast.show(message)
    }
}

private fun openCloseTradeDialog(showCloseTradeDialog: MutableState<Boolean>) {
    showCloseTradeDialog.value = true
}

private fun openMoreSheet(showMoreSheet: MutableState<Boolean>) {
    showMoreSheet.value = true
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OrderDetailContent(
    scope: CoroutineScope,
    repository: OrderRepository,
    orderId: Long,
    addressText: MutableState<String>,
    addressTouched: MutableState<Boolean>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    pullRefreshState: PullToRefreshState,
    refreshing: MutableState<Boolean>,
    orderDetail: MutableState<TradeOrderData?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: TradeOrderData?,
    showFosterData: Boolean,
    showPickupData: Boolean,
    onSelectAddress: () -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenInfo: (Int) -> Unit,
    contentPadding: PaddingValues
) {
    // refreshing drives both the box and its indicator, so the spinner stays visible for as long
    // as that state is true.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = remember(scope, repository, orderId, addressText, addressTouched, latitude, longitude) {
            {
                // remember keeps one refresh lambda as long as scope, repository, orderId and the
                // address and coordinate state objects stay the same, so recomposition does not
                // create a new callback. Each pull passes the shared states to reload with
                // the final flag set to true.
                reload(
                    scope,
                    refreshing,
                    orderDetail,
                    loading,
                    repository,
                    orderId,
                    error,
                    addressTouched,
                    addressText,
                    latitude,
                    longitude,
                    true
                )
            }
        },
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        state = pullRefreshState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullRefreshState,
                isRefreshing = refreshing.value,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = Color.White,
                color = MaterialTheme.colorScheme.primary
            )
        }
    ) {
        // The panel receives the possibly null detail together with the loading and error states,
        // the address states the confirm flow also writes, and the address and card callbacks.
        orderDetailRefreshContent(
            detail,
            showFosterData,
            showPickupData,
            loading,
            error,
            addressText,
            latitude,
            longitude,
            onSelectAddress,
            onOpenCompany,
            onOpenInfo
        )
    }
}
