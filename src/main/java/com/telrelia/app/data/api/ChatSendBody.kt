/*
 * Serializable chat message payload where msg_type must always be given, while content, info_id
 * and client_msg_id have defaults.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendBody(
    val msg_type: Int,
    val content: String = "",
    val info_id: Int? = null,
    val client_msg_id: String? = null
)
