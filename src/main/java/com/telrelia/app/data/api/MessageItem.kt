package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 消息（单条） */
@Serializable
data class MessageItem(
    val id: String,
    val title: String,
    val content: String = "",
    val type: String = "system",
    val created_at: Long = 0,
    val read: Boolean = false,
    val link_type: String? = null,
    val link_id: Int? = null
)
