/*
 * Cancels the target's refund on order no, passing its refund id and update time, and returns the
 * repository's order.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

internal suspend fun cancelRefund(
    repo: OrderRepository,
    no: Long,
    target: TradeOrderData,
): TradeOrderData = repo.cancelRefund(no, target.refund_id, target.refund_updated_at)
