package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 对方用户信息，包含会话 ID */
@Serializable
data class TradeOrderPeer(
    val user_id: Int = 0,
    val username: String = "",
    val avatar: String? = null,
    val conversation_id: Long = 0,
)
