package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

// 聊天订单卡片消息的数据结构
@Serializable
data class ChatOrderCard(
    val order_id: Long = 0,
    val order_no: Long = 0,
    val info_id: Int = 0,
    val title: String = "",
    val cover_url: String? = null,
    val price: Double = 0.0,
    val quantity: Double = 0.0,
    val quality: String = "",
    val delivery_type: Int = 0,
    val status: Int = 0,
    val status_text: String = "",
    val buyer_id: Int = 0,
    val seller_id: Int = 0,
    val refund_id: Long = 0,
)
