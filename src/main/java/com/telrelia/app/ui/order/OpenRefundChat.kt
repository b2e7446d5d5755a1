/*
 * Asks the repository for the conversation for the given key, then opens its id through the
 * callback or shows a readable error toast.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast

internal suspend fun openRefundChat(
    repo: OrderRepository,
    key: Long,
    onOpenChat: (Long) -> Unit,
    acting: MutableState<Boolean>,
) {
    runCatching { repo.contactChat(key) }
        .onSuccess { onOpenChat(it.conversation.conversation_id) }
        .onFailure { AppToast.show(repo.friendlyError(it, "无法打开会话")) }
    // Reset after either outcome.
    acting.value = false
}
