/*
 * Maps numeric trade order status codes to named states.
 */
package com.telrelia.app.data.api

enum class TradeOrderStatus(val code: Int) {
    PENDING_BUYER_CONFIRM(0),
    PENDING_SELLER_CONFIRM(1),
    PENDING_PAYMENT(2),
    PAID(3),
    SHIPPED(4),
    COMPLETED(5),
    REFUND_REQUESTED(6),
    REFUNDED(7),
    CANCELLED(8),
    ;

    companion object {
        /**
         * Linear search; returns null for codes outside 0..8.
         */
        fun from(code: Int): TradeOrderStatus? =
            entries.find { it.code == code }
    }
}
