/*
 * Asks the repository for the chat linked to an order key and opens that conversation. On failure
 * it shows a friendly error toast instead.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast

private suspend fun openChatFromOrder(
    repository: OrderRepository,
    key: Long,
    onOpenChat: (Long) -> Unit,
    acting: MutableState<Boolean>
) {
    runCatching { repository.contactChat(key) }
        .onSuccess { onOpenChat(it.conversation.conversation_id) }
        .onFailure {
            AppToast.show(repository.friendlyError(it, "无法打开会话"))
        }
    // Cleared on both the success and failure paths, after onOpenChat or the toast has run.
    acting.value = false
}
