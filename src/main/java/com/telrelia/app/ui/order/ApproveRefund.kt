/*
 * Approves an order's refund using the refund id and refund update time carried by target.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.util.createClientRequestId

/**
 * Each call generates a new client request id.
 */
suspend fun approveRefund(
    repo: OrderRepository,
    orderNo: Long,
    target: TradeOrderData
): TradeOrderData = repo.decideRefund(
    orderNo,
    agree = true,
    refundId = target.refund_id,
    expectedUpdatedAt = target.refund_updated_at,
    idempotencyKey = createClientRequestId()
)
