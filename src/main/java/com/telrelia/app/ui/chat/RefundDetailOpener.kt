/*
 * Holds the refund-opening callback, coroutine scope and order repository. A caller then needs
 * only a refund id and an order id. Each call passes all five values to openRefundDetail.
 */
package com.telrelia.app.ui.chat

import com.telrelia.app.data.repository.OrderRepository
import kotlinx.coroutines.CoroutineScope

internal class RefundDetailOpener(
    private val onOpenRefundDetail: (Long, Long) -> Unit,
    private val scope: CoroutineScope,
    private val orderRepo: OrderRepository,
) : (Long, Long) -> Unit {
    override fun invoke(refundId: Long, orderId: Long) {
        openRefundDetail(onOpenRefundDetail, scope, orderRepo, refundId, orderId)
    }
}
