/*
 * Immutable state for a paged, keyword-filtered list of MyPublishItem entries, tracking loading,
 * sending and error status.
 */
package com.telrelia.app.ui.chat

import com.telrelia.app.data.api.MyPublishItem

/**
 * A default instance starts loading, with no items and hasMore true.
 */
data class ChatPickInfoUiState(
    val mineTab: Boolean = false,
    val myUserId: Int = 0,
    val peerUserId: Int = 0,
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val sendingId: Int? = null,
    val items: List<MyPublishItem> = emptyList(),
    val sinceId: String = "-1",
    val hasMore: Boolean = true,
    val keywordInput: String = "",
    val appliedKeyword: String = "",
    val error: String? = null
)
