/*
 * Holds at most one order between a put and the next take; a second put before a take replaces the
 * first.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData

/**
 * 一次性传递的订单数据：take 取出后即清空。
 */
object OrderRefundEvidenceNav {
    /**
     * Volatile makes a put visible to a take on another thread.
     */
    @Volatile
    private var seed: TradeOrderData? = null

    fun put(order: TradeOrderData) {
        seed = order
    }

    fun take(): TradeOrderData? {
        val v = seed
        seed = null
        return v
    }
}
