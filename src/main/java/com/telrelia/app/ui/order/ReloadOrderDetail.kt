/*
 * Refreshes an order's detail screen by passing its UI state holders, repository and order number
 * to reload. It is only a thin private wrapper.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import kotlinx.coroutines.CoroutineScope

private suspend fun reloadOrderDetail(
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
    localLng: MutableState<Double>
) {
    // Every argument goes to reload unchanged and in the same order, so the two parameter lists
    // must stay aligned.
    reload(scope, refreshing, order, loading, repo, orderNo, error, addressTouched, localAddress, localLat, localLng)
}
