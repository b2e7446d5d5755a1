/*
 * Sends the same confirm request as confirmOrder; the address id is read from the state once, at
 * call time.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun confirmOrderRetry(
    repo: OrderRepository,
    orderNo: Long,
    addr: String,
    localAddressIdState: MutableState<Long>
): TradeOrderData = repo.confirm(orderNo, addr, localAddressIdState.value)
