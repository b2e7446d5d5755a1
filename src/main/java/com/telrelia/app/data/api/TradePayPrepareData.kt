/*
 * Holds the reply that prepares payment for an order; defaults let missing JSON keys decode as
 * zero, empty or null.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradePayPrepareData(
    val order_id: Long = 0L,
    val channel: String = "",
    val out_trade_no: String = "",
    val amount: Double = 0.0,
    val wechat: WechatAppPayParams? = null,
    val alipay_order_string: String? = null,
)
