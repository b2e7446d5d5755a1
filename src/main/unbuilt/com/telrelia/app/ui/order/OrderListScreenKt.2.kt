/*
 * Shows a tabbed, searchable list of orders from OrderListViewModel, with per-order actions routed
 * through performOrderAction. The screen keeps its own state for the selected tab, the search
 * text, an in-flight chat request and refund selection. The ViewModel owns the orders, the loading
 * and error flags, and pagination. Refund and contact actions launch coroutines in the composition
 * scope that call model.repository, then navigate through the callbacks or show a toast on
 * failure. The body shows exactly one of four states: error, loading, empty or the list with a
 * pagination footer.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.HorizontalCategoryTabStrip
import kotlinx.coroutines.launch

@Composable
fun OrderListScreen(
    model: OrderListViewModel,
    initialTab: Int = 0,
    onOpenDetail: (Long) -> Unit,
    onOpenSearch: () -> Unit,
    onBack: () -> Unit,
    onOpenRefund: (Long) -> Unit,
    onOpenRefundDetail: (Long, Long) -> Unit = { key, _ -> onOpenRefund(key) },
    onOpenChat: (Long) -> Unit,
    navRefundId: Long? = null,
    onNavRefundConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    autoFocusSearch: Boolean = false,
    onAutoFocusSearchConsumed: () -> Unit = {},
    onOpenDetailAfterCancel: (Long) -> Unit = onOpenDetail
) {
    val scope = rememberCoroutineScope()
    // Clamps the starting tab into the valid index range. For example, with a lastIndex of 4, an
    // initialTab of 9 becomes 4 and -1 becomes 0.
    var selectedTab by remember { mutableIntStateOf(initialTab.coerceIn(0, OrderListTabs.lastIndex)) }
    var searchQuery by remember { mutableStateOf("") }
    // Holds the order key of a contactChat call that is still running, and 0 when idle.
    // openContact uses it to refuse a second request.
    var contactKey by remember { mutableLongStateOf(0L) }

    var pendingRefundOrder by remember { mutableStateOf<TradeOrderData?>(null) }

    // When an order has more than one refund, handleRefund stores that order and its refund list
    // here so one refund can be picked.
    var refundPickOrder by remember { mutableStateOf<TradeOrderData?>(null) }
    var refundPickItems by remember { mutableStateOf<List<TradeRefundListItem>>(emptyList()) }

    val listState = rememberLazyListState()

    // Stores the trimmed text and refreshes the list with it. The search bar's submit callback
    // passes the current query back in, so submitting re-trims it and reloads.
    fun applySearch(raw: String) {
        searchQuery = raw.trim()
        model.refresh(selectedTab, searchQuery)
    }

    // Fetches the order's refunds first, because the number of refunds decides whether to open one
    // directly or to offer a choice.
    fun handleRefund(order: TradeOrderData) {
        scope.launch {
            runCatching { model.repository.listRefunds(orderKey(order)) }
                .onSuccess { refunds ->
                    when {
                        // 多条售后：列表单选
                        refunds.size > 1 -> {
                            refundPickOrder = order
                            refundPickItems = refunds
                        }
                        // 仅一条：直接使用列表首条
                        refunds.size == 1 -> onOpenRefundDetail(orderKey(order), refunds[0].refund_id)
                        // 列表为空：用订单级 last_refund_id，无则用 refund_id
                        else -> {
                            // A positive last_refund_id wins; otherwise refund_id is used. For
                            // example, last_refund_id 0 with refund_id 42 opens 42, while
                            // last_refund_id 57 opens 57.
                            val last = order.last_refund_id.takeIf { it > 0L } ?: order.refund_id
                            onOpenRefundDetail(orderKey(order), last)
                        }
                    }
                }
                .onFailure { e ->
                    AppToast.show(
                        model.repository.friendlyError(e, "加载退款失败")
                    )
                }
        }
    }

    fun openContact(order: TradeOrderData) {
        // Returns while a chat request or a model action (actingKey not 0) is still in flight, so
        // repeated taps cannot start duplicate requests.
        if (contactKey != 0L || model.actingKey != 0L) return
        val key = orderKey(order)
        // A non-positive key cannot identify a conversation, so the toast is shown without calling
        // the repository.
        if (key <= 0L) {
            AppToast.show("无法打开会话")
            return
        }
        contactKey = key
        scope.launch {
            runCatching { model.repository.contactChat(key) }
                .onSuccess { onOpenChat(it.conversation.conversation_id) }
                .onFailure { e ->
                    AppToast.show(
                        model.repository.friendlyError(e, "无法打开会话")
                    )
                }
            // runCatching captures the failure, so this reset runs after both success and failure
            // and re-enables contact.
            contactKey = 0L
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            Column(Modifier.background(Color.White), Arrangement.Top, Alignment.Start) {
                // The first callback submits the current query and the second clears it.
                OrderListSearchBar(
                    searchQuery,
                    { applySearch(searchQuery) },
                    { applySearch("") },
                    onOpenSearch,
                    onBack
                )

                // The index is clamped again on every recomposition, so the strip always receives
                // a valid index.
                HorizontalCategoryTabStrip(
                    tabs = OrderListTabs.map { it.label },
                    selectedIndex = selectedTab.coerceIn(0, OrderListTabs.lastIndex),
                    onSelect = { index ->
                        selectedTab = index
                        model.refresh(index, searchQuery.trim())
                    },
                    activeColor = orderGreen,
                    height = 42.dp
                )
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The error view replaces the content only when there are no orders. Once orders are
            // loaded, a later error leaves the list visible. Retry refreshes with the current tab
            // and the trimmed query.
            if (model.errorMessage != null && model.isEmpty) {
                ErrorState(model.errorMessage ?: "加载失败") { model.refresh(selectedTab, searchQuery.trim()) }
            } else {
                // The spinner appears only for an empty list. The empty message differs depending
                // on whether a search is active.
                if (model.isLoading && model.isEmpty) LoadingState()
                else if (model.isEmpty) EmptyState(if (searchQuery.isBlank()) "暂无订单" else "没有匹配的订单")
                else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(12.dp)
                    ) {
                        // orderKey is used as the stable item key, so two orders with the same key
                        // would clash inside LazyColumn.
                        items(items = model.orders, key = { orderKey(it) }) { order ->
                            OrderCard(
                                order = order,
                                onClick = { onOpenDetail(orderKey(order)) },
                                onActionClick = { action ->
                                    performOrderAction(
                                        model = model,
                                        order = order,
                                        action = action,
                                        scope = scope,
                                        onOpenRefund = { pendingRefundOrder = it },
                                        onRefund = { handleRefund(it) },
                                        onContact = { openContact(it) },
                                        onOpenDetailAfterCancel = onOpenDetailAfterCancel
                                    )
                                }
                            )
                        }
                        // The footer is added only after some orders exist. Load-more passes the
                        // current tab and query so the next page matches the current filter.
                        if (model.orders.isNotEmpty()) item(key = "order_list_pagination") {
                            ListPagination(
                                hasMore = model.hasMore,
                                isLoading = model.isLoading && model.isEmpty == false,
                                itemCount = model.orders.size,
                                onLoadMore = { model.loadMore(selectedTab, searchQuery) }
                            )
                        }
                    }
                }
            }
        }
    }
}
