/*
 * Keeps the Messages tab: the conversation list paged from ChatRepository (the next page sends
 * the last conversation's id as before_id), and the notification entry's unread count and preview
 * from the first page of system messages. Loading that page also re-reads the app-wide unread
 * badge in MessageStore. Resuming the screen reloads the first page, leaving it re-reads the
 * badge. Deletes and mark-all-read change the list only after the server accepts them.
 */
package com.telrelia.app.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.ChatConversationItem
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.ChatRepository
import com.telrelia.app.data.repository.MessageRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessageHubViewModel(
    private val chatRepo: ChatRepository = ChatRepository(),
    private val messageRepo: MessageRepository = MessageRepository(),
) : ViewModel() {

    private val _chats = MutableStateFlow<List<ChatConversationItem>>(emptyList())
    val chats: StateFlow<List<ChatConversationItem>> = _chats.asStateFlow()

    private val _ui = MutableStateFlow(MessageHubUiState())
    val ui: StateFlow<MessageHubUiState> = _ui.asStateFlow()

    /** 正在进行的首页刷新；新的刷新会取消旧的，避免旧结果覆盖新结果 */
    private var refreshJob: Job? = null

    fun refreshOnResume() = refresh()

    /** 重新拉取会话首页与通知入口；已有会话时保持显示，不清空列表 */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null) }
            val chatResult = runCatching { chatRepo.listConversations() }
            chatResult.onSuccess { page ->
                _chats.value = page.list.distinctBy { it.conversation_id }
                _ui.update { it.copy(chatHasMore = page.has_more) }
            }
            // 通知入口：第一页系统消息的未读条数与最新一条的标题；失败时保留上次的值
            runCatching { messageRepo.fetchList(null, reset = true) }
                .onSuccess { data ->
                    val latest = data.list.firstOrNull()
                    _ui.update {
                        it.copy(
                            notifyUnread = data.list.count { m -> !m.read },
                            notifyPreview = latest?.title?.ifBlank { latest.content }.orEmpty(),
                        )
                    }
                }
            // A refresh cancelled by a newer one leaves loading and error to that one.
            ensureActive()
            _ui.update {
                it.copy(
                    loading = false,
                    error = chatResult.exceptionOrNull()?.let { e -> chatRepo.friendlyError(e, "加载失败") },
                )
            }
        }
    }

    /** 加载下一页会话：游标为当前最后一个会话的 id */
    fun loadMore() {
        val state = _ui.value
        if (state.loading || state.loadingMore || !state.chatHasMore) return
        val last = _chats.value.lastOrNull()?.conversation_id ?: return
        _ui.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            runCatching { chatRepo.listConversations(beforeId = last) }
                .onSuccess { page ->
                    _chats.update { cur ->
                        val ids = cur.map { it.conversation_id }.toHashSet()
                        cur + page.list.filter { it.conversation_id !in ids }
                    }
                    _ui.update { it.copy(loadingMore = false, chatHasMore = page.has_more) }
                }
                .onFailure { _ui.update { it.copy(loadingMore = false) } }
        }
    }

    /** 离开消息页时同步一次未读角标 */
    fun syncUnreadOnLeave() {
        viewModelScope.launch {
            runCatching { messageRepo.refreshUnreadCount(force = true) }
        }
    }

    /** 进入会话前先把本地该会话的未读清零 */
    fun clearChatUnreadLocal(conversationId: Long) {
        _chats.update { list ->
            list.map { if (it.conversation_id == conversationId && it.unread != 0) it.copy(unread = 0) else it }
        }
    }

    fun deleteConversation(conversationId: Long, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = runCatching { chatRepo.deleteConversation(conversationId) }.isSuccess
            if (ok) {
                _chats.update { list -> list.filter { it.conversation_id != conversationId } }
                runCatching { messageRepo.refreshUnreadCount(force = true) }
            }
            onResult(ok)
        }
    }

    /** 全部已读：系统消息与聊天一并清零 */
    fun markAllRead() {
        viewModelScope.launch {
            runCatching { messageRepo.markAllRead(includeChat = true) }
                .onSuccess {
                    _chats.update { list -> list.map { if (it.unread != 0) it.copy(unread = 0) else it } }
                    _ui.update { it.copy(notifyUnread = 0) }
                }
                .onFailure { e -> AppToast.show(e.mapHttpFailureMessage("操作失败")) }
        }
    }
}
