/*
 * Serializable page of conversations; absent fields decode to an empty list and false.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatConversationListData(
    val list: List<ChatConversationItem> = emptyList(),
    val has_more: Boolean = false,
)
