/*
 * Message hub screen state. It starts out loading, assumes more chats exist and has no unread
 * notices.
 */
package com.telrelia.app.ui.message

data class MessageHubUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val chatHasMore: Boolean = true,
    val notifyUnread: Int = 0,
    val notifyPreview: String = "",
)
