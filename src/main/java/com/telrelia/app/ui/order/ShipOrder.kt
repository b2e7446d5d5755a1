/*
 * Ships an order through the repository; a blank plate such as "" or "  " is sent as null.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun shipOrder(
    repo: OrderRepository,
    orderNo: Long,
    plate: String
): TradeOrderData = repo.ship(orderNo, plate.ifBlank { null })
