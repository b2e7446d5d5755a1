/*
 * Shows the paged order list, with tabs, search, pull-to-refresh and per-order dialogs and sheets,
 * on top of OrderListViewModel. The selected tab and trimmed keyword drive everything: they key
 * the initial load, the reload on each resume, the payee-ready reload and the pagination key.
 * Loading flags, errors and items are read straight from the view model on every recomposition.
 * Each popup is shown while its nullable target state holds an order, and the helpers receive
 * setter lambdas so they can close or switch popups without owning the state.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.TradeDeliveryType
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.HorizontalCategoryTabStrip
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.waterfallListFooter
import com.telrelia.app.util.OrderPayBillHelper
import kotlinx.coroutines.CoroutineScope

private val PageBg = Color(0xFFF5F6F8)

/**
 * Builds the screen from callbacks for navigation and order actions. By default, opening an order
 * pair routes through orderPairClick with onOpenOrder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderListScreen(
    onBack: () -> Unit,
    onOpenOrder: (Long) -> Unit,
    onOpenOrderPair: (Long, Long) -> Unit = { saleOrderId, refundOrderId ->
        orderPairClick(onOpenOrder, saleOrderId, refundOrderId)
    },
    onOpenBills: () -> Unit,
    onOpenSearch: (String?) -> Unit,
    searchNonce: Long = 0L,
    incomingSearchKeyword: String = "",
    onPay: (Long) -> Unit,
    onRefund: (Long) -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenUserProfile: (Int) -> Unit = {},
    onOpenChat: (Long) -> Unit,
    onRefresh: () -> Unit = {},
    initialTab: Int = 0,
    savedStateHandle: SavedStateHandle? = null,
    vm: OrderListViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable runs its initializer only when there is no saved value, so initialTab
    // matters on first entry and the chosen tab survives recreation.
    val selectedTabState = rememberSaveable { initialTabState(initialTab) }
    var selectedTab by selectedTabState
    // Holds the keyword already trimmed by applySearch, so a keyword that differs only in
    // surrounding spaces does not retrigger the load effect.
    val appliedKeywordState = rememberSaveable { mutableStateOf("") }
    var appliedKeyword by appliedKeywordState
    // Key of the order whose chat request from the more sheet is running, 0 when idle; the body
    // hands it to the cards, which show that order as busy.
    val orderActionNonce = remember { mutableLongStateOf(0L) }
    // Each nullable target below opens its dialog or sheet while non-null, and null hides it.
    // Plain remember means an open popup is not restored after recreation.
    // The holders themselves go to the list body, whose cards open these popups.
    val closeTradeState = remember { mutableStateOf<TradeOrderData?>(null) }
    var closeTradeTarget by closeTradeState
    val shipState = remember { mutableStateOf<TradeOrderData?>(null) }
    var shipTarget by shipState
    val receiptState = remember { mutableStateOf<TradeOrderData?>(null) }
    var receiptTarget by receiptState
    var deleteTarget by remember { mutableStateOf<TradeOrderData?>(null) }
    val moreState = remember { mutableStateOf<TradeOrderData?>(null) }
    var moreTarget by moreState
    val refundPickState = remember { mutableStateOf<TradeOrderData?>(null) }
    var refundPickTarget by refundPickState
    // Refund candidates for refundPickTarget. The pick and dismiss paths clear these together with
    // the target.
    val refundPickItemsState = remember { mutableStateOf<List<TradeRefundListItem>>(emptyList()) }
    var refundPickItems by refundPickItemsState
    val listState = rememberLazyListState()
    val startOwner = LocalLifecycleOwner.current

    val loading = vm.loading
    val refreshing = vm.refreshing
    val loadingMore = vm.loadingMore
    val hasMore = vm.hasMore
    val error = vm.error
    val items = vm.items

    val pullRefreshState = rememberPullToRefreshState()

    // Keyed only on searchNonce, so each new nonce applies the incoming keyword, even a repeated
    // one. Zero means no search has arrived. A changed keyword with an unchanged nonce is ignored.
    LaunchedEffect(searchNonce) {
        if (searchNonce != 0L) {
            applySearch(appliedKeywordState, keyword = incomingSearchKeyword)
        }
    }
    // Restarts whenever the tab or keyword changes, and any run still in progress is cancelled.
    LaunchedEffect(selectedTab, appliedKeyword) {
        val reloaded = vm.loadIfStale(
            tabIndex = selectedTab,
            keyword = appliedKeyword,
        )
        // Jumps to the top only when the view model reports an actual reload, so a return to an
        // unchanged tab keeps its scroll position.
        if (reloaded) {
            listState.scrollToItem(index = 0)
        }
    }
    // repeatOnLifecycle starts the block each time the screen reaches RESUMED and cancels it when
    // it drops below. The keys restart it with the current tab and keyword.
    LaunchedEffect(startOwner, selectedTab, appliedKeyword) {
        startOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            vm.refreshSilent(selectedTab, appliedKeyword)
        }
    }
    if (savedStateHandle != null) {
        // Reacts each time another screen flags the payee binding as ready.
        LaunchedEffect(savedStateHandle) {
            // Starts from false when the key is missing, and the filter passes only true. A
            // StateFlow emits only on change, so the flag must drop back to false before another
            // true reaches the collector.
            savedStateHandle.getStateFlow("payee_bound_ready", false)
                .filter { it }
                .collect {
                    savedStateHandle["payee_bound_ready"] = false
                    vm.reload(selectedTab, appliedKeyword)
                }
        }
    }

    // Empty list gives 0, for example tab 1, keyword "abc", last id 42 gives the key "1|abc|42".
    val lastOrderId = items.lastOrNull()?.let { orderKey(it) } ?: 0L
    // The key changes whenever the tab, keyword or last loaded order changes, which lets the
    // end-of-list trigger fire again for each new page.
    val paginationKey = "$selectedTab|$appliedKeyword|$lastOrderId"
    // An empty list never asks for more, even when hasMore is true.
    val canLoadMore = items.isNotEmpty() && hasMore
    // Needs real scrolling before the load-more action runs, and loadingMore is passed in to guard
    // against overlapping page loads.
    listState.collectLoadMoreAtEnd(
        enabled = canLoadMore,
        loadingMore = loadingMore,
        triggerKey = paginationKey,
        rearmOnKeyChange = true,
    ) { vm.loadMore(selectedTab, appliedKeyword) }

    // The body receives the view model, scope and current targets so it can act on orders. The top
    // bar shows the applied keyword and the selected tab.
    Scaffold(
        topBar = {
            orderListTopBar(
                onOpenSearch = onOpenSearch,
                keyword = appliedKeywordState,
                onOpenBills = onOpenBills,
                onBack = onBack,
                selectedTab = selectedTabState,
            )
        },
        containerColor = PageBg,
    ) { padding ->
        orderListBody(
            refreshing = refreshing,
            viewModel = vm,
            selectedTab = selectedTabState,
            appliedKeyword = appliedKeywordState,
            pullRefreshState = pullRefreshState,
            loading = loading,
            orders = items,
            error = error,
            listState = listState,
            onOpenOrder = onOpenOrder,
            onOpenCompany = onOpenCompany,
            onOpenUserProfile = onOpenUserProfile,
            onPay = onPay,
            onRefund = onRefund,
            scope = scope,
            onOpenOrderPair = onOpenOrderPair,
            loadingMore = loadingMore,
            hasMore = hasMore,
            orderActionNonce = orderActionNonce,
            shipTarget = shipState,
            receiptTarget = receiptState,
            closeTradeTarget = closeTradeState,
            moreTarget = moreState,
            refundPickTarget = refundPickState,
            refundPickItems = refundPickItemsState,
            padding = padding,
        )
    }

    // Copying the delegated state into a local lets Kotlin smart-cast it, and the lambdas below
    // capture a fixed non-null order.
    val moreOrder = moreTarget
    if (moreOrder != null) {
        OrderListMoreSheet(
            showDelete = orderCanDelete(moreOrder),
            contactLabel = if (orderCanContact(moreOrder)) {
                // Only the role "seller" gets the first label. Any other role, including null,
                // gets the second. The label is null when contacting is not allowed.
                if (moreOrder.my_role == "seller") "联系买家" else "联系卖家"
            } else {
                null
            },
            onContactSeller = { contactSellerAction(context, moreOrder, moreState = { moreTarget = it }) },
            onDelete = { moreDeleteAction(moreOrder, moreState = { moreTarget = it }, deleteState = { deleteTarget = it }) },
            onDismiss = { moreDismiss(moreState = { moreTarget = it }) },
            onAction = {
                moreActionTaken(
                    moreOrder = moreOrder,
                    moreState = { moreTarget = it },
                    viewModel = vm,
                    scope = scope,
                    busyId = orderActionNonce,
                    onOpenChat = onOpenChat,
                )
            },
        )
    }

    // Same local-copy pattern. Picking a sale id goes through refundPicked with onOpenOrderPair,
    // and the order and its candidate list are handed to the sheet together.
    val pickOrder = refundPickTarget
    if (pickOrder != null) {
        OrderRefundPickSheet(
            order = pickOrder,
            refunds = refundPickItems,
            onOpenRefund = { saleId ->
                refundPicked(
                    saleOrderId = saleId,
                    pickOrder = pickOrder,
                    refundPickState = { refundPickTarget = it },
                    refundPickItems = { refundPickItems = it },
                    onOpenOrderPair = onOpenOrderPair,
                )
            },
            onDismiss = { refundDismiss(refundPickState = { refundPickTarget = it }, refundPickItems = { refundPickItems = it }) },
        )
    }

    // Confirming passes the view model, the order and the current tab to closeTradeConfirm, along
    // with the setter that closes the dialog.
    closeTradeTarget?.let { closeOrder ->
        OrderConfirmDialog(
            title = "确定关闭这笔交易？",
            confirmLabel = "关闭交易",
            onDismiss = {
                closeTradeDismiss(closeTradeState = { closeTradeTarget = it })
            },
            onConfirm = {
                closeTradeConfirm(
                    viewModel = vm,
                    order = closeOrder,
                    closeTradeState = { closeTradeTarget = it },
                    selectedTab = selectedTab,
                )
            },
        )
    }

    // The dialog is prefilled with the order's plate_no, and the plate the user confirms is passed
    // on as newPlateNo.
    shipTarget?.let { shipOrder ->
        OrderShipDialog(
            initialCarNo = shipOrder.plate_no,
            onDismiss = { shipDismiss(shipState = { shipTarget = it }) },
            onConfirm = { plate ->
                shipConfirm(
                    viewModel = vm,
                    order = shipOrder,
                    shipState = { shipTarget = it },
                    selectedTab = selectedTab,
                    newPlateNo = plate,
                )
            },
        )
    }

    // The button label, title and extra message are all derived from the order itself, so each
    // order state gets its own wording.
    receiptTarget?.let { receiptOrder ->
        val primaryLabel = orderConfirmReceiptAction(receiptOrder)
        OrderConfirmDialog(
            title = orderConfirmReceiptDialogTitle(receiptOrder),
            confirmLabel = primaryLabel,
            message = orderConfirmReceiptDialogMessage(receiptOrder),
            onDismiss = {
                receiptDismiss(receiptState = { receiptTarget = it })
            },
            onConfirm = {
                receiptConfirm(
                    order = receiptOrder,
                    viewModel = vm,
                    receiptState = { receiptTarget = it },
                    selectedTab = selectedTab,
                )
            },
        )
    }

    // The confirm and dismiss paths each get the setter, so the delete helpers decide when
    // deleteTarget returns to null.
    deleteTarget?.let { deleteOrder ->
        AppConfirmDialog(
            title = "删除该订单？",
            message = "删除后不可恢复，确定删除吗？",
            onConfirm = {
                deleteConfirm(
                    viewModel = vm,
                    order = deleteOrder,
                    deleteState = { deleteTarget = it },
                )
            },
            onDismiss = {
                deleteDismiss(deleteState = { deleteTarget = it })
            },
        )
    }
}

/*
 * Builds the order list's lazy content and the handlers behind its action sheet and confirmation
 * dialogs. Each sheet or dialog is driven by a MutableState that holds the order it targets. Every
 * handler first sets its target back to null and then does its work. Confirm handlers pass the
 * order to OrderListViewModel.act, or to remove for deletion, together with a toast text and a
 * lambda that runs the matching model call keyed by orderKey. The refund handlers also reset the
 * loaded refund items to an empty list.
 */
// Lazy list content of the order list and the click handlers for the order actions.
internal fun LazyListScope.orderListContent(
    orders: List<TradeOrderData>,
    canLoadMore: Boolean,
    loadingMore: Boolean,
    model: OrderListViewModel,
    onDetail: (Long) -> Unit,
    onCompany: (Int) -> Unit,
    onPublisher: (Int) -> Unit,
    onPay: (Long) -> Unit,
    onApplyRefund: (Long) -> Unit,
    scope: CoroutineScope,
    onRefund: (Long, Long) -> Unit,
    busyId: MutableLongState,
    shipT: MutableState<TradeOrderData?>,
    recvT: MutableState<TradeOrderData?>,
    closeT: MutableState<TradeOrderData?>,
    moreT: MutableState<TradeOrderData?>,
    pickT: MutableState<TradeOrderData?>,
    pickItems: MutableState<List<TradeRefundListItem>>,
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
            onCompany,
            onPublisher,
            onPay,
            onApplyRefund,
            scope,
            onRefund,
            busyId,
            shipT,
            recvT,
            closeT,
            moreT,
            pickT,
            pickItems,
        )
    }

    // The footer is told whether any orders exist, alongside the paging flags.
    waterfallListFooter(loadingMore, canLoadMore, orders.isNotEmpty())
}

/**
 * The sheet target is cleared before the helper opens the bill, and the flag tells the helper
 * whether any amount was paid. A non-null result from the helper is shown as a toast; null shows
 * nothing.
 */
private fun contactSellerAction(context: Context, data: TradeOrderData, moreState: (TradeOrderData?) -> Unit) {
    moreState(null)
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
private fun moreActionTaken(
    moreOrder: TradeOrderData,
    moreState: (TradeOrderData?) -> Unit,
    viewModel: OrderListViewModel,
    scope: CoroutineScope,
    busyId: MutableLongState,
    onOpenChat: (Long) -> Unit,
) {
    moreState(null)
    openContact(viewModel, scope, busyId, onOpenChat, moreOrder)
}

// Closes the action sheet and asks for delete confirmation.
private fun moreDeleteAction(
    data: TradeOrderData,
    moreState: (TradeOrderData?) -> Unit,
    deleteState: (TradeOrderData?) -> Unit,
) {
    moreState(null)
    deleteState(data)
}

private fun moreDismiss(moreState: (TradeOrderData?) -> Unit) {
    moreState(null)
}

/**
 * Both refund states are reset before onRefund runs, which receives the order's key and the value
 * chosen in the dialog.
 */
private fun refundPicked(
    onOpenOrderPair: (Long, Long) -> Unit,
    pickOrder: TradeOrderData,
    refundPickState: (TradeOrderData?) -> Unit,
    refundPickItems: (List<TradeRefundListItem>) -> Unit,
    saleOrderId: Long,
) {
    refundPickState(null)
    refundPickItems(emptyList())
    onOpenOrderPair(orderKey(pickOrder), saleOrderId)
}

private fun refundDismiss(
    refundPickState: (TradeOrderData?) -> Unit,
    refundPickItems: (List<TradeRefundListItem>) -> Unit,
) {
    refundPickState(null)
    refundPickItems(emptyList())
}

private fun closeTradeDismiss(closeTradeState: (TradeOrderData?) -> Unit) {
    closeTradeState(null)
}

private fun closeTradeConfirm(
    viewModel: OrderListViewModel,
    order: TradeOrderData,
    closeTradeState: (TradeOrderData?) -> Unit,
    selectedTab: Int,
) {
    closeTradeState(null)
    // The tab index is read when the user confirms and passed to act along with the toast text.
    viewModel.act(order, selectedTab, "交易已关闭", block = CancelOrderAction(viewModel, order))
}

private fun shipDismiss(shipState: (TradeOrderData?) -> Unit) {
    shipState(null)
}

private fun shipConfirm(
    viewModel: OrderListViewModel,
    order: TradeOrderData,
    shipState: (TradeOrderData?) -> Unit,
    selectedTab: Int,
    newPlateNo: String,
) {
    shipState(null)
    // The plate string entered in the dialog goes to ShipOrderAction, which sends a blank one as null.
    viewModel.act(order, selectedTab, "已发货", block = ShipOrderAction(viewModel, order, newPlateNo))
}

private fun receiptDismiss(receiptState: (TradeOrderData?) -> Unit) {
    receiptState(null)
}

private fun receiptConfirm(
    order: TradeOrderData,
    viewModel: OrderListViewModel,
    receiptState: (TradeOrderData?) -> Unit,
    selectedTab: Int,
) {
    val data = order
    val model = viewModel
    receiptState(null)
    // Delivery type 1 is self pickup.
    val message = if (data.delivery_type == TradeDeliveryType.PICKUP) {
        "已确认取到货，货款将分账给卖家"
    } else {
        "已确认到货，货款将分账给卖家"
    }
    // For example, delivery_type 1 uses the pickup text, and any other value, such as 2, uses the
    // arrival text.
    model.act(data, selectedTab, message, block = ConfirmReceiptAction(model, data))
}

private fun deleteDismiss(deleteState: (TradeOrderData?) -> Unit) {
    deleteState(null)
}

private fun deleteConfirm(
    viewModel: OrderListViewModel,
    order: TradeOrderData,
    deleteState: (TradeOrderData?) -> Unit,
) {
    deleteState(null)
    // Deletion goes through remove rather than act and takes no tab index.
    viewModel.remove(orderKey(order), "已删除", DeleteOrderAction(viewModel, order))
}

/*
 * Private helpers that each write one value into a Compose state holder: an int, a long, a string,
 * a nullable order or a list of refund items. Each helper does a single assignment with no checks,
 * so the caller decides every value that gets stored.
 */
// State setters for the remembered state held by OrderListScreen.

internal fun setIntState(state: MutableIntState, value: Int) {
    // intValue stores the primitive int without boxing it.
    state.intValue = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLongState(state: MutableLongState, value: Long) {
    // longValue stores the primitive long without boxing it.
    state.longValue = value
}

private fun setSelectedOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    // A null value is stored as given, which clears the held order.
    state.value = value
}

private fun setPendingOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setOpenedOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setFocusedOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setMenuOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setActionOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setRefundItems(
    state: MutableState<List<TradeRefundListItem>>,
    value: List<TradeRefundListItem>
) {
    // The list reference is stored as passed, with no copy or merge, so the caller must hand over
    // a new list to change the contents.
    state.value = value
}

/**
 * Starting tab holder; rememberSaveable restores the chosen tab after recreation.
 */
private fun initialTabState(initialTab: Int): MutableIntState =
    mutableIntStateOf(initialTab.coerceIn(0, orderListTabs.lastIndex))

// Trimming here gives the keyword shown in the top bar and the keyword sent to the view model
// the same form.
internal fun applySearch(appliedKeyword: MutableState<String>, keyword: String) {
    appliedKeyword.value = keyword.trim()
}

/**
 * Search bar over the tab strip. The keyword is shown only; a tap opens the search page with it.
 */
@Composable
private fun orderListTopBar(
    onOpenSearch: (String?) -> Unit,
    keyword: MutableState<String>,
    onOpenBills: () -> Unit,
    onBack: () -> Unit,
    selectedTab: MutableIntState,
) {
    Column(Modifier.background(Color.White)) {
        OrderListSearchBar(
            keyword = keyword.value,
            onSearchClick = { searchByNumber(onOpenSearch, keyword) },
            onClearClick = { removeCurrentQuery(keyword) },
            onBillClick = onOpenBills,
            onBackClick = onBack,
        )
        HorizontalCategoryTabStrip(
            tabs = orderListTabs.map { it.label },
            selectedIndex = selectedTab.intValue.coerceIn(0, orderListTabs.lastIndex),
            onTabClick = { index -> goToPage(selectedTab, index) },
            activeColor = OrderGreen,
        )
    }
}

/** One order card: the row OrderListItemContent builds, bound to this order alone. */
@Composable
private fun LazyItemScope.OrderCard(
    order: TradeOrderData,
    vm: OrderListViewModel,
    onOpenOrder: (Long) -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenUserProfile: (Int) -> Unit,
    onPay: (Long) -> Unit,
    onRefund: (Long) -> Unit,
    scope: CoroutineScope,
    onOpenRefundDetail: (Long, Long) -> Unit,
    contactingKey: MutableLongState,
    pendingShip: MutableState<TradeOrderData?>,
    pendingReceipt: MutableState<TradeOrderData?>,
    pendingClose: MutableState<TradeOrderData?>,
    moreOrder: MutableState<TradeOrderData?>,
    refundPickOrder: MutableState<TradeOrderData?>,
    refundPickList: MutableState<List<TradeRefundListItem>>,
) {
    val one = remember(order) { listOf(order) }
    OrderListItemContent(
        one, vm, onOpenOrder, onOpenCompany, onOpenUserProfile, onPay, onRefund, scope, onOpenRefundDetail,
        contactingKey, pendingShip, pendingReceipt, pendingClose, moreOrder, refundPickOrder, refundPickList,
    ).invoke(this, 0)
}

/** Bottom sheet behind a card's 更多: view funds, contact the other side, delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrderListMoreSheet(
    showDelete: Boolean,
    contactLabel: String?,
    onContactSeller: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 8.dp)) {
            OrderMoreSheetRow("查看钱款", onContactSeller)
            if (contactLabel != null) OrderMoreSheetRow(contactLabel, onAction)
            if (showDelete) OrderMoreSheetRow("删除订单", onDelete)
            OrderMoreSheetRow("取消", onDismiss)
        }
    }
}

@Composable
internal fun OrderMoreSheetRow(label: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 16.sp, color = Color(0xFF1D232F))
    }
}

/**
 * Fetches the order's refunds, because their number decides whether to open one directly or to
 * offer a choice in the pick sheet.
 */
internal fun handleRefund(
    scope: CoroutineScope,
    vm: OrderListViewModel,
    onOpenRefundDetail: (Long, Long) -> Unit,
    refundPickOrderState: MutableState<TradeOrderData?>,
    refundPickListState: MutableState<List<TradeRefundListItem>>,
    order: TradeOrderData,
) {
    scope.launch {
        runCatching { vm.repository.listRefunds(orderKey(order)) }
            .onSuccess { refunds ->
                when {
                    refunds.size > 1 -> {
                        refundPickOrderState.value = order
                        refundPickListState.value = refunds
                    }
                    refunds.size == 1 -> onOpenRefundDetail(orderKey(order), refunds[0].refund_id)
                    else -> onOpenRefundDetail(orderKey(order), order.last_refund_id.takeIf { it > 0L } ?: order.refund_id)
                }
            }
            .onFailure { e -> AppToast.show(vm.repository.friendlyError(e, "加载退款失败")) }
    }
}

/**
 * Opens the order's chat; busyId holds the order key while the request runs, so repeated taps
 * start no second request.
 */
private fun openContact(
    model: OrderListViewModel,
    scope: CoroutineScope,
    busyId: MutableLongState,
    onContact: (Long) -> Unit,
    data: TradeOrderData,
) {
    if (busyId.longValue != 0L || model.actingKey != 0L) return
    val key = orderKey(data)
    if (key <= 0L) {
        AppToast.show("无法打开会话")
        return
    }
    busyId.longValue = key
    scope.launch {
        runCatching { model.repository.contactChat(key) }
            .onSuccess { onContact(it.conversation.conversation_id) }
            .onFailure { e -> AppToast.show(model.repository.friendlyError(e, "无法打开会话")) }
        busyId.longValue = 0L
    }
}

/** Default pair opener: shows the order itself; the refund id is left to the detail page. */
private fun orderPairClick(onOpenOrder: (Long) -> Unit, saleOrderId: Long, refundOrderId: Long) {
    onOpenOrder(saleOrderId)
}
