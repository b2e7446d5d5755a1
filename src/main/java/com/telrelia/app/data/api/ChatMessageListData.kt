package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 分页拉取会话消息响应 dto。*/
@Serializable
data class ChatMessageListData(
    val list: List<ChatMessageItem> = emptyList(),
    val has_more: Boolean = false,
)
