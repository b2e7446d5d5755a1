/*
 * Loads a refund's order detail into Compose state, showing any cached copy first, then fetching
 * fresh data and reporting a failure either as a page error or as a toast.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.cache.RefundDetailCache
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast

internal suspend fun loadRefundDetail(
    refundId: Long,
    order: MutableState<TradeOrderData?>,
    loading: MutableState<Boolean>,
    repo: OrderRepository,
    orderNo: Long,
    error: MutableState<String?>,
) {
    // 只有有效的 refundId 才查缓存；命中时先展示缓存，再强制刷新
    val cached = if (refundId > 0L) RefundDetailCache.peek(refundId) else null
    if (cached != null) {
        order.value = cached
        loading.value = false
    } else if (order.value == null) {
        // The spinner shows only when nothing is displayed, so a refresh without a cache hit keeps
        // the current content visible.
        loading.value = true
    }
    runCatching { fetchDetail(refundId, repo, orderNo, true) }
        .onSuccess {
            order.value = it
            error.value = null
        }
        .onFailure {
            if (it is CancellationException) throw it
            // A page error is set only when nothing is on screen; otherwise the older data stays
            // and a toast reports the failure.
            if (order.value == null) {
                error.value = repo.friendlyError(it, "加载失败")
            } else {
                AppToast.show(repo.friendlyError(it, "刷新失败"))
            }
        }
    loading.value = false
}
