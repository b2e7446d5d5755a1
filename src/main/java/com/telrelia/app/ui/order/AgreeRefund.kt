/*
 * Approves the refund on order no by calling decideRefund with true, passing the target's refund
 * id and update time, with a new client request id on each call.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.util.createClientRequestId

internal suspend fun agreeRefund(
    repo: OrderRepository,
    no: Long,
    target: TradeOrderData,
): TradeOrderData = repo.decideRefund(
    no, true,
    refundId = target.refund_id,
    expectedUpdatedAt = target.refund_updated_at,
    idempotencyKey = createClientRequestId(),
)
