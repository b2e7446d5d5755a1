/*
 * Confirms receipt of an order through the repository and returns the order data it yields.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun confirmReceipt(repo: OrderRepository, orderNo: Long): TradeOrderData =
    repo.confirmReceipt(orderNo)
