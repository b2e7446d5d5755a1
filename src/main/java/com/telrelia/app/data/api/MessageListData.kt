package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 消息列表 */
@Serializable
data class MessageListData(
    val list: List<MessageItem> = emptyList(),
    val since_id: String? = null,
    val has_more: Boolean = false
)
