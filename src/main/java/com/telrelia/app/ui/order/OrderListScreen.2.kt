/*
 * Renders the order list body inside a pull-to-refresh container, plus small helpers that route
 * search and paging through state holders the caller owns. The query and the current page live in
 * MutableState and MutableIntState holders. A refresh reads both holders when the pull happens, so
 * it reloads whatever page and query are current. OrderListContent shows exactly one of four
 * views: a spinner, an error, an empty message or the list. It passes its row state, mostly
 * nullable Int holders that can each name at most one order, straight through to orderListItems.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import kotlinx.coroutines.CoroutineScope

/**
 * Calls onQuery with the value currentQuery derives from queryState at call time, not with a value
 * captured earlier.
 */
private fun searchByNumber(
    onQuery: (String) -> Unit,
    queryState: MutableState<String>,
) {
    onQuery(currentQuery(queryState))
}

/**
 * Clears the search by applying an empty query through applySearch, the same helper used for any
 * query, rather than writing queryState directly.
 */
private fun removeCurrentQuery(queryState: MutableState<String>) {
    applySearch(queryState, "")
}

/**
 * Routes page changes through setCurrentPage, so refresh reads its page from the same pageState
 * holder this writes.
 */
private fun goToPage(
    pageState: MutableIntState,
    page: Int,
) {
    setCurrentPage(pageState, page)
}

// Body of the screen: pull-to-refresh box with a loading, error, empty or list state.
@Composable
private fun OrderListContent(
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    list: List<OrderListEntity>,
    error: String?,
    queryState: MutableState<String>,
    hasNext: Boolean,
    pageState: MutableIntState,
    viewModel: OrderListViewModel,
    listState: LazyListState,
    pullToRefreshState: PullToRefreshState,
    scope: CoroutineScope,
    onOrderClick: (OrderListEntity) -> Unit,
    onPayClick: (OrderListEntity) -> Unit,
    onCancelClick: (OrderListEntity) -> Unit,
    onDeleteClick: (OrderListEntity) -> Unit,
    onRemindClick: (OrderListEntity) -> Unit,
    onActionClick: (OrderListEntity, String) -> Unit,
    nowTime: MutableLongState,
    selectedOrderId: MutableState<Int?>,
    expandedOrderId: MutableState<Int?>,
    layoutDropdownOrderId: MutableState<Int?>,
    orderStatusEditTarget: MutableState<OrderStatusEditTarget?>,
    returnReplacedEditTarget: MutableState<OrderReturnReplacedEditTarget?>,
    pendingOrderId: MutableState<Int?>,
    contentPadding: PaddingValues,
) {
    // The refreshing flag drives both the box and its indicator, so the spinner stays up until the
    // caller sets refreshing back to false.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { viewModel.refresh(currentPage(pageState), currentQuery(queryState)) },
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        state = pullToRefreshState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullToRefreshState,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = Color.White,
                color = MaterialTheme.colorScheme.primary,
            )
        },
    ) {
        // The branch order matters because the spinner, error and empty views appear only when the
        // list is empty. A reload or failure over existing rows keeps them visible: for example,
        // loading=true with 20 items still shows the list.
        if (loading && list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (error != null && list.isEmpty()) {
            // This branch is reached only when loading is false, so an error with an empty list
            // shows the error text once loading ends.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ListErrorStatusText(error) }
        } else if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A blank query, including one of only whitespace, shows the no-orders text, and
                // any other query shows the no-match text.
                ListEmptyStatusText(if (currentQuery(queryState).isBlank()) "暂无订单" else "没有找到相关订单")
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // Each state holder is passed as the same object for every row, so a change made
                // from one row is seen by all rows on the next recomposition.
                orderListItems(
                    items = list,
                    hasNext = hasNext,
                    loadingMore = loadingMore,
                    viewModel = viewModel,
                    onOrderClick = onOrderClick,
                    onPayClick = onPayClick,
                    onCancelClick = onCancelClick,
                    onDeleteClick = onDeleteClick,
                    onRemindClick = onRemindClick,
                    scope = scope,
                    onActionClick = onActionClick,
                    nowTime = nowTime,
                    selectedOrderId = selectedOrderId,
                    expandedOrderId = expandedOrderId,
                    layoutDropdownOrderId = layoutDropdownOrderId,
                    orderStatusEditTarget = orderStatusEditTarget,
                    returnReplacedEditTarget = returnReplacedEditTarget,
                    pendingOrderId = pendingOrderId,
                )
            }
        }
    }
}
