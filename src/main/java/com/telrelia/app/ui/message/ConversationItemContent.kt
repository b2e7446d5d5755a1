/*
 * Draws one conversation row of a lazy list from its index. Opening the row first clears that
 * conversation's local unread count and then calls onOpenChat with the same id. Deleting writes
 * the item into the shared deleteTarget state.
 */
package com.telrelia.app.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telrelia.app.data.api.ChatConversationItem

private class ConversationItemContent(
        private val items: List<ChatConversationItem>,
        private val vm: MessageHubViewModel,
        private val onOpenChat: (Long) -> Unit,
        private val deleteTarget: MutableState<ChatConversationItem?>,
    ) {
        @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            // The callbacks are remembered, so each lambda is reused across recompositions until
            // one of its keys changes.
            ConversationRow(
                item,
                remember(vm, item, onOpenChat) {
                    {
                        vm.clearChatUnreadLocal(item.conversation_id)
                        onOpenChat(item.conversation_id)
                    }
                },
                remember(item) { { deleteTarget.value = item } },
            )
        }
    }
