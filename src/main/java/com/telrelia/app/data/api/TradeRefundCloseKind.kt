/*
 * Defines plain Int codes for why a refund was closed, so they compare as integers rather than
 * enum values.
 */
package com.telrelia.app.data.api

/** 退款关闭类型。 */
object TradeRefundCloseKind {
    /**
     * Zero marks no close reason.
     */
    const val NONE = 0
    /** 买家撤销 */
    const val BUYER_CANCEL = 1
    /** 平台拒绝 */
    const val PLATFORM_REJECT = 2
    /** 被系统取代 */
    const val SYSTEM_SUPERSEDE = 3
    /** 拒绝超时 */
    const val REJECT_TIMEOUT = 4
    /** 超出支付期限 */
    const val PAYMENT_HORIZON = 5
}
