/*
 * Immutable chat screen state covering loading, older-page paging, sending, pending uploads, panel
 * visibility, both users' ids and avatars, and an optional pinned card.
 */
package com.telrelia.app.ui.chat

import com.telrelia.app.data.api.ChatInfoCard

data class ChatUiState(
    val loading: Boolean = true,
    val loadingOlder: Boolean = false,
    val sending: Boolean = false,
    val pendingUploads: List<ChatPendingUpload> = emptyList(),
    val panelOpen: Boolean = false,
    val title: String = "聊天",
    val error: String? = null,
    val hasMore: Boolean = true,
    val myUserId: Int = 0,
    val myAvatar: String = "",
    val peerAvatar: String = "",
    val pinnedInfo: ChatInfoCard? = null,
    val peerUserId: Int = 0
) {
    /**
     * Derived from pendingUploads instead of stored, so it always matches that list.
     */
    val uploading: Boolean get() = pendingUploads.isNotEmpty()
}
