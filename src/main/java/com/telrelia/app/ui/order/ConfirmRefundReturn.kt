/*
 * Confirms the return for an order's refund, passing target's refund id and refund update time to
 * the repository.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

suspend fun confirmRefundReturn(
    repo: OrderRepository,
    orderNo: Long,
    target: TradeOrderData
): TradeOrderData = repo.confirmRefundReturn(orderNo, target.refund_id, target.refund_updated_at)
