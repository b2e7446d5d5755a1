package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * 站内消息推送与免打扰开关
 */
@Serializable
data class MessagePushSettings(
    val dnd: Boolean = false,
    val push_chat: Boolean = true,
    val push_notice: Boolean = true,
    val push_interaction: Boolean = true,
)
