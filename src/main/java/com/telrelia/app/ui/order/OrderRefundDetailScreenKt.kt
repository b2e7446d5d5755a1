/*
 * Loads and updates the order refund detail, deciding which order number applies and running
 * reloads and user actions in the caller's coroutine scope. All screen state lives in Compose
 * MutableState holders that the caller owns and passes into every call. reload and act both write
 * the fetched TradeOrderData into the order state, and they set and clear the loading, refreshing,
 * acting and error flags around each request. act can fall back to reload after a failed action,
 * so both must be given the same state holders.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.cache.RefundDetailCache
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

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

private fun readFlag39(mutableState: MutableState<Boolean>) = mutableState.value

private fun setFlag40(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readFlag42(mutableState: MutableState<Boolean>) = mutableState.value

private fun setFlag43(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readFlag45(mutableState: MutableState<Boolean>) = mutableState.value

private fun setFlag46(mutableState: MutableState<Boolean>, z: Boolean) {
    mutableState.value = z
}

private fun readFlag48(mutableState: MutableState<Boolean>) = mutableState.value

private fun setFlag49(mutableState: MutableState<Boolean>, z: Boolean) {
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

private suspend fun fetchDetail(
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
