/*
 * Unread counters, each defaulting to zero when the JSON field is absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MessageUnreadData(
    val count: Int = 0,
    val message_count: Int = 0,
    val chat_count: Int = 0
)
