/*
 * Cancels an order's refund, passing the refund id and refund update time read from target.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun cancelRefund(
    repo: OrderRepository,
    orderNo: Long,
    target: TradeOrderData
): TradeOrderData = repo.cancelRefund(orderNo, target.refund_id, target.refund_updated_at)
