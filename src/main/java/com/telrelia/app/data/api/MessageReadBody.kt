package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

// ── 用户消息 ────────────────────────────────────────────────────────
@Serializable
data class MessageReadBody(
    val message_ids: List<Int>? = null,
    val all: Boolean? = null,
    val include_chat: Boolean? = null
)
