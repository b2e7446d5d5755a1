/*
 * Renders one chat message row in a lazy list: an optional time header, then a bubble for the
 * message at the given index. It reads ids and avatars from the shared UI state. It wraps the
 * refund, media preview, recall and draft callbacks in remembered action objects and passes them
 * to the bubble with the plain open callbacks.
 */
package com.telrelia.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.telrelia.app.data.api.ChatMessageItem
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.media.DetailMediaPreviewItem

import kotlinx.coroutines.CoroutineScope

internal class ChatMessageItemContent(
    private val items: List<ChatMessageItem>,
    private val bubbleMessages: List<ChatMessageItem>,
    private val onOpenInfo: (Int) -> Unit,
    private val onOpenOrder: (Long) -> Unit,
    private val onOpenRefundDetail: (Long, Long) -> Unit,
    private val scope: CoroutineScope,
    private val orderRepo: OrderRepository,
    private val onOpenCompanyInvite: (Long) -> Unit,
    private val vm: ChatViewModel,
    private val onOpenUserProfile: (Int) -> Unit,
    private val uiDelegate: State<ChatUiState>,
    private val mediaPreviewDelegate: MutableState<List<DetailMediaPreviewItem>>,
    private val recallTargetDelegate: MutableState<ChatMessageItem?>,
    private val draftDelegate: MutableState<String>,
    private val onOpenVideo: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
val m = items[index]
                        // bubbleMessages is read one step back at the same index as items, so at
                        // index 0 the previous message is null.
                        val prevMessage = bubbleMessages.getOrNull(index - 1)
                        val showChatTimeHeader = shouldShowChatTimeHeader(prevMessage?.created_at, m.created_at)
                        // A myUserId of 0 or less never counts as mine, so with myUserId 0 a
                        // message with sender_id 0 still shows as the peer's.
                        val mine = m.sender_id == uiDelegate.value.myUserId && uiDelegate.value.myUserId > 0
                        if (showChatTimeHeader) {
                            ChatTimeHeader(formatChatBubbleTime(m.created_at))
                        }
                        val avatar = if (mine) uiDelegate.value.myAvatar else uiDelegate.value.peerAvatar
                        val chatPeerUserId = uiDelegate.value.peerUserId
                        val chatMyUserId = uiDelegate.value.myUserId
                        // this.scope is the CoroutineScope field, because the bare name scope here
                        // means the LazyItemScope parameter that shadows it.
                        val refundDetailOpen = remember(onOpenRefundDetail, this.scope, orderRepo) {
                            RefundDetailOpener(onOpenRefundDetail, this.scope, orderRepo)
                        }
                        // Remembered without keys, so one action object is kept while this item
                        // stays composed.
                        val mediaPreviewOpen = remember { MediaPreviewSetter(mediaPreviewDelegate) }
                        // Keyed on mine and m, so a changed message or ownership builds a fresh
                        // action instead of reusing a stale one.
                        val recallOpen = remember(mine, m) { RecallAction(mine, m, recallTargetDelegate) }
                        val draftOpen = remember(vm) { EmojiPickHandler(vm, draftDelegate) }
                        ChatBubble(
                            m,
                            mine,
                            avatar,
                            chatPeerUserId,
                            chatMyUserId,
                            onOpenInfo,
                            onOpenOrder,
                            refundDetailOpen,
                            onOpenCompanyInvite,
                            // A video plays on its own page; a picture opens in the preview.
                            { url: String, isVideo: Boolean -> if (isVideo) onOpenVideo(url) else mediaPreviewOpen(url, false) },
                            recallOpen,
                            draftOpen,
                            onOpenUserProfile,
                        )
    }
}
