/*
 * Holds the two delivery codes as compile-time Int constants, inlined wherever used.
 */
package com.telrelia.app.data.api

/**
 * 交易寄送类型: 0=快递, 1=线下交易
 */
object TradeDeliveryType {
    const val EXPRESS = 0
    const val PICKUP = 1
}
