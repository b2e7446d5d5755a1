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
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import kotlinx.coroutines.flow.filter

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
    onTabSelected: (Int) -> Unit = {},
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
    var selectedTab by rememberSaveable { initialTabState(initialTab) }
    // Holds the keyword already trimmed by applySearch, so a keyword that differs only in
    // surrounding spaces does not retrigger the load effect.
    var appliedKeyword by rememberSaveable { mutableStateOf("") }
    // Counter that is bumped each time the more-sheet action runs and is passed to the body as a
    // change signal.
    var orderActionNonce by remember { mutableLongStateOf(0L) }
    // Each nullable target below opens its dialog or sheet while non-null, and null hides it.
    // Plain remember means an open popup is not restored after recreation.
    var closeTradeTarget by remember { mutableStateOf<TradeOrderData?>(null) }
    var shipTarget by remember { mutableStateOf<TradeOrderData?>(null) }
    var receiptTarget by remember { mutableStateOf<TradeOrderData?>(null) }
    var deleteTarget by remember { mutableStateOf<TradeOrderData?>(null) }
    var moreTarget by remember { mutableStateOf<TradeOrderData?>(null) }
    var refundPickTarget by remember { mutableStateOf<TradeOrderData?>(null) }
    // Refund candidates for refundPickTarget. The pick and dismiss paths clear these together with
    // the target.
    var refundPickItems by remember { mutableStateOf<List<TradeRefundListItem>>(emptyList()) }
    val listState = rememberLazyListState()
    val startOwner = LocalLifecycleOwner.current

    val loading = vm.loading
    val refreshing = vm.refreshing
    val loadingMore = vm.loadingMore
    val hasMore = vm.hasMore
    val error = vm.error
    val items = vm.items

    val pullRefreshState = rememberPullToRefreshState()

    // Trimming here gives the keyword shown in the top bar and the keyword sent to the view model
    // the same form.
    fun applySearch(keyword: String) {
        appliedKeyword = keyword.trim()
    }

    // Keyed only on searchNonce, so each new nonce applies the incoming keyword, even a repeated
    // one. Zero means no search has arrived. A changed keyword with an unchanged nonce is ignored.
    LaunchedEffect(searchNonce) {
        if (searchNonce != 0L) {
            applySearch(keyword = incomingSearchKeyword)
        }
    }
    // Restarts whenever the tab or keyword changes, and any run still in progress is cancelled.
    LaunchedEffect(selectedTab, appliedKeyword) {
        val reloaded = vm.loadIfStale(
            tab = selectedTab,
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
            orderListLifecycleBlock(vm, selectedTab, appliedKeyword)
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
                    payeeBoundReadyCollector(savedStateHandle, vm, selectedTab, appliedKeyword)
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
        canLoadMore = canLoadMore,
        isLoadingMore = loadingMore,
        paginationKey = paginationKey,
        requireScrolling = true,
    ) { loadMoreAction(vm, selectedTab, appliedKeyword) }

    // The body receives the view model, scope and current targets so it can act on orders. The top
    // bar shows the applied keyword and the selected tab.
    Scaffold(
        topBar = {
            orderListTopBar(
                onOpenSearch = onOpenSearch,
                keyword = appliedKeyword,
                onOpenBills = onOpenBills,
                onBack = onBack,
                selectedTab = selectedTab,
            )
        },
        containerColor = PageBg,
    ) { padding ->
        orderListBody(
            refreshing = refreshing,
            viewModel = vm,
            selectedTab = selectedTab,
            appliedKeyword = appliedKeyword,
            pullRefreshState = pullRefreshState,
            loading = loading,
            orders = items,
            error = error,
            listState = listState,
            onOpenOrder = onOpenOrder,
            onOpenCompany = onOpenCompany,
            onTabSelected = onTabSelected,
            onPay = onPay,
            onRefund = onRefund,
            scope = scope,
            onOpenOrderPair = onOpenOrderPair,
            loadingMore = loadingMore,
            hasMore = hasMore,
            orderActionNonce = orderActionNonce,
            shipTarget = shipTarget,
            receiptTarget = receiptTarget,
            closeTradeTarget = closeTradeTarget,
            moreTarget = moreTarget,
            refundPickTarget = refundPickTarget,
            refundPickItems = refundPickItems,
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
                    orderActionNonce = { orderActionNonce += 1 },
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
            items = refundPickItems,
            onPick = { saleId ->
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
            primaryLabel = "关闭交易",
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
            plateNo = shipOrder.plate_no,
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
            primaryLabel = primaryLabel,
            extraMessage = orderConfirmReceiptDialogMessage(receiptOrder),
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
