/*
 * Serializable read receipt for a conversation; absent fields decode to zero.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatConversationReadEvent(
    val conversation_id: Long = 0L,
    val reader_id: Int = 0,
    val last_read_message_id: Long = 0L,
)
