/*
 * Cancels an order by number through the repository and returns the resulting order data.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun cancelOrder(repo: OrderRepository, orderNo: Long): TradeOrderData = repo.cancel(orderNo)
