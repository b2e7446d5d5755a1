/*
 * Confirms the refund return on order no using the target's refund id and update time, and returns
 * the repository's order.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository

internal suspend fun confirmRefundReturn(
    repo: OrderRepository,
    no: Long,
    target: TradeOrderData,
): TradeOrderData = repo.confirmRefundReturn(no, target.refund_id, target.refund_updated_at)
