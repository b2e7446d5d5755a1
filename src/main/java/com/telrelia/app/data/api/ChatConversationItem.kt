package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatConversationItem(
    val conversation_id: Long = 0,
    val info_id: Int = 0,
    val info: ChatInfoCard? = null,
    val peer: ChatPeer = ChatPeer(),
    val last_msg_type: Int = 0,
    val last_msg_preview: String = "",
    val last_msg_at: String? = null,
    val unread: Int = 0,
    val created_at: String? = null,
)
