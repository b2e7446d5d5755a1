/*
 * Starts a chat about the info item through the repository, then opens it or shows a mapped error
 * toast.
 */
package com.telrelia.app.ui.detail

import androidx.compose.runtime.MutableState

import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.ChatRepository
import com.telrelia.app.ui.components.AppToast

internal suspend fun wantClick(infoId: Int, onOpenChat: (Long) -> Unit, wantLoading: MutableState<Boolean>) {
    runCatching { ChatRepository().want(infoId) }
        .onSuccess { wantResult ->
            onOpenChat(wantResult.conversation.conversation_id)
        }
        .onFailure { e ->
            AppToast.show(mapHttpFailureMessage(e, "发起会话失败"))
        }
    // This is reached on success and failure alike, because runCatching captures repository
    // errors.
    wantLoading.value = false
}
