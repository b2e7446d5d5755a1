/*
 * Holds message center screen state, starting in loading with more pages assumed.
 */
package com.telrelia.app.ui.message

data class MessageCenterUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val sinceId: String = "",
    val hasMore: Boolean = true,
)
