/*
 * Holds the state for a chat screen where the user browses published info items and sends one as a
 * card into the conversation. On start it resolves both user ids, then loads the first page. Tab
 * switches and searches reset the list and reload it, while loadMore appends further pages using
 * the sinceId cursor. All state lives in one StateFlow that the methods update in place, and send
 * reports its outcome through toasts and a callback.
 */
package com.telrelia.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.repository.ChatRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ChatPickInfoViewModel —— 聊天中挑选信息卡片发送的浏览态。
 *
 * Tab 在「我的发布」「TA 的发布」间切换，复用同一套分页接口
 * （[com.telrelia.app.data.repository.ChatRepository.listUserPublished]）——
 * TA 的 Tab 用对方 peer.user_id。
 *
 * 当前 userId 与对方 userId 在初始化时通过 [com.telrelia.app.data.repository.ChatRepository] 获取。
 */
class ChatPickInfoViewModel(
    private val conversationId: Long,
    private val repo: ChatRepository = ChatRepository()
) : ViewModel() {

    private val _ui = MutableStateFlow(ChatPickInfoUiState())
    val ui: StateFlow<ChatPickInfoUiState> = _ui.asStateFlow()

    private var reloadJob: Job? = null

    init {
        // These steps run in order: first the own id, then the conversation, then reload. If
        // getConversation fails, peerUserId keeps its prior value.
        viewModelScope.launch {
            val me = repo.currentUserId()
            _ui.update { it.copy(myUserId = me) }
            // 拉取对话详情拿到 peer.user_id
            runCatching { repo.getConversation(conversationId) }
                .onSuccess { c -> _ui.update { it.copy(peerUserId = c.peer.user_id) } }
            reload()
        }
    }

    fun switchTab(mine: Boolean) {
        // Reselecting the current tab returns without a reload.
        if (_ui.value.mineTab == mine) return
        // The peer tab is refused while no positive peer id is known, for example after
        // getConversation failed in init.
        if (!mine && _ui.value.peerUserId <= 0) {
            AppToast.show("暂无法获取对方信息")
            return
        }
        // Both the typed and the applied keyword are cleared, so the new tab starts unfiltered.
        _ui.update {
            it.copy(
                mineTab = mine, keywordInput = "",
                appliedKeyword = ""
            )
        }
        reload()
    }

    fun onKeywordChange(value: String) { _ui.update { it.copy(keywordInput = value) } }
    fun search() {
        // The trimmed input becomes the applied keyword. Input made only of whitespace gives "",
        // which reload sends as null, meaning no filter.
        _ui.update { it.copy(appliedKeyword = it.keywordInput.trim()) }
        reload()
    }

    /** 当前 Tab 的目标 userId */
    private fun targetUserId(): Int? {
        val s = _ui.value
        // A non-positive id counts as unknown and yields null.
        val id = if (s.mineTab) s.myUserId else s.peerUserId
        return if (id > 0) id else null
    }

    fun reload() {
        reloadJob?.cancel()
        // With no valid target the list is emptied and marked with an error, and no request is
        // made.
        val uid = targetUserId() ?: run {
            _ui.update { it.copy(loading = false, hasMore = false, items = emptyList(), error = "用户无效") }
            return
        }
        reloadJob = viewModelScope.launch {
            // Items are cleared and sinceId is reset to "-1" before the fetch, so the first page
            // replaces the list instead of appending to it.
            _ui.update { it.copy(loading = true, error = null, items = emptyList(), sinceId = "-1", hasMore = true) }
            val kw = _ui.value.appliedKeyword.ifEmpty { null }
            // hasMore is true only when since_id is non-blank, not "-1", and the page is
            // non-empty. For example, a since_id of "-1" or an empty page ends paging.
            runCatching { repo.listUserPublished(uid, kw, status = 1) }
                .onSuccess { p ->
                    _ui.update { s ->
                        s.copy(
                            items = p.items, sinceId = p.since_id,
                            hasMore = p.since_id.isNotBlank() && p.since_id != "-1" && p.items.isNotEmpty(),
                            loading = false
                        )
                    }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _ui.update {
                        it.copy(loading = false, hasMore = false, error = repo.friendlyError(e, "加载失败"))
                    }
                }
        }
    }

    fun loadMore() {
        val s = _ui.value
        // Skips the call while the first page or another page is loading, or once paging has
        // ended.
        if (!s.hasMore || s.loading || s.loadingMore) return
        val uid = targetUserId() ?: return
        viewModelScope.launch {
            _ui.update { it.copy(loadingMore = true) }
            // The keyword and sinceId come from the snapshot taken before launch.
            val kw = s.appliedKeyword.ifEmpty { null }
            // On failure only loadingMore is reset and hasMore stays as it was, so a later call
            // retries with the same sinceId.
            runCatching { repo.listUserPublished(uid, kw, s.sinceId, 1) }
                .onSuccess { p ->
                    _ui.update { cur ->
                        val merged = cur.items + p.items.filter { np -> cur.items.none { it.info_id == np.info_id } }
                        cur.copy(
                            items = merged, sinceId = p.since_id,
                            hasMore = p.since_id.isNotBlank() && p.since_id != "-1" && p.items.isNotEmpty(),
                            loadingMore = false
                        )
                    }
                }
                .onFailure { _ui.update { it.copy(loadingMore = false) } }
        }
    }

    /** 发送信息卡片；成功后回调 onSent */
    fun send(infoId: Int, onSent: () -> Unit) {
        // Only one send runs at a time, and a call made while sendingId is set is ignored.
        if (_ui.value.sendingId != null) return
        viewModelScope.launch {
            _ui.update { it.copy(sendingId = infoId) }
            runCatching { repo.sendInfoCard(conversationId, infoId) }
                .onSuccess {
                    AppToast.show("已发送")
                    onSent()
                }
                .onFailure { e -> AppToast.show(repo.friendlyError(e, "发送失败")) }
            // sendingId is cleared after both success and failure, while onSent runs only on
            // success.
            _ui.update { it.copy(sendingId = null) }
        }
    }

    /**
     * Only conversationId is supplied here, so the model uses its default ChatRepository.
     */
    class Factory(private val conversationId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatPickInfoViewModel(conversationId) as T
    }
}
