/*
 * Confirms an order like confirmOrder, except that a blank address is sent to the repository as
 * null.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun confirmOrderNullIfBlank(
    repo: OrderRepository,
    orderNo: Long,
    addr: String,
    localAddressIdState: MutableState<Long>
): TradeOrderData {
    // Empty or whitespace-only text, for example "  ", becomes null.
    val receive = addr.ifBlank { null }
    return repo.confirm(orderNo, receive, localAddressIdState.value)
}
