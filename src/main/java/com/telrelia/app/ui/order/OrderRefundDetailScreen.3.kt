/*
 * Shows a loaded refund order inside a pull-to-refresh container whose spinner follows the shared
 * refresh flag. A pull calls reload with the shared data, error and content states, the order and
 * refund ids, and the repository, so the results flow back through the same states. The body then
 * reads the data and error state.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import kotlinx.coroutines.CoroutineScope

// Scaffold content of the refund detail screen: a pull-to-refresh box around the detail body.
@Composable
private fun OrderRefundDetailContent(
    dataState: MutableState<TradeOrderData?>,
    refreshFlag: MutableState<Boolean>,
    errorState: MutableState<String?>,
    contentState: MutableState<Int>,
    orderId: Long,
    refundId: Long,
    repository: OrderRepository,
    scope: CoroutineScope,
    pullState: androidx.compose.material3.pulltorefresh.PullToRefreshState,
    data: TradeOrderData,
    onRetry: (String) -> Unit,
    errorDialog: (String) -> Unit,
    padding: PaddingValues,
) {
    val isRefreshing = isRefreshing(refreshFlag)
    // Padding is applied after fillMaxSize, so the insets shrink the content inside the full area
    // rather than enlarging it.
    val modifier = (Modifier.fillMaxSize()).padding(padding)
    // The remembered lambda keeps one instance across recompositions until a key such as the
    // scope, a state, an id or the repository changes.
    val onRefresh = remember(scope, dataState, errorState, orderId, repository, refundId) { { reload(scope, refreshFlag, dataState, errorState, orderId, repository, refundId, contentState, true) } }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = pullState,
        indicator = { PullToRefreshDefaults.Indicator(pullState, isRefreshing(refreshFlag), Modifier.align(Alignment.TopCenter), Color.White, MaterialTheme.colorScheme.primary) },
    ) {
        // Passing this hands the box's scope to the body so it can position children within the
        // refresh box.
        RefundDetailBody(data, onRetry, errorDialog, errorState, contentState, this)
    }
}
