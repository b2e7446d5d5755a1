/*
 * Confirms an order through the repository, passing the address string unchanged and the current
 * value held by the address id state.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun confirmOrder(
    repo: OrderRepository,
    orderNo: Long,
    addr: String,
    localAddressIdState: MutableState<Long>
): TradeOrderData = repo.confirm(orderNo, addr, localAddressIdState.value)
