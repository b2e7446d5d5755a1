/*
 * Runs one chat conversation's screen state: a message list and a ChatUiState, both exposed as
 * StateFlows. The init block loads the user's identity and the first page, then collects the
 * repository's realtime streams for new messages, recalls, peer reads and reconnects. Every stream
 * handler is gated by screenActive, which attachRealtime and detachRealtime flip in pairs. Sends,
 * recalls and uploads go through the repository and merge the returned message into the same list.
 * syncLatestFromServer fills gaps after a reconnect or resume, and it stays quiet while
 * loadInitial has loading set.
 */
package com.telrelia.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ChatMessageItem
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.repository.ChatRepository
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.media.toUploadPreviewUri
import com.telrelia.app.ui.components.AppToast
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 对话页 VM：消息列表、会话 UI 状态、实时订阅与已读回执。
 *
 * 入参 [conversationId] 必传；当前用户 id 与头像在初始化时写入 [ChatUiState]。
 */
class ChatViewModel(
    private val conversationId: Long,
    private val repo: ChatRepository = ChatRepository(),
) : ViewModel() {

    /**
     * The list is kept oldest-first. syncLatestFromServer sorts ascending by message_id, loadOlder
     * prepends, and appendMessage adds to the end without sorting.
     */
    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    val messages: StateFlow<List<ChatMessageItem>> = _messages.asStateFlow()

    /**
     * A single immutable ChatUiState, always changed through update with copy, so concurrent
     * coroutines each apply their change to the latest value.
     */
    private val _ui = MutableStateFlow(ChatUiState())
    val ui: StateFlow<ChatUiState> = _ui.asStateFlow()

    /** 当前屏幕是否在前台（由 attachRealtime / detachRealtime 切换） */
    private val screenActive = AtomicBoolean(false)

    /** 实时通道是否已首次就绪 */
    private val initialRealtimeReady = AtomicBoolean(false)

    /**
     * 列表滚动位置存档，供重建 LazyListState 时恢复。
     * `-1` 表示尚未保存过滚动位置。
     */
    var savedListIndex: Int = -1
        /**
         * The index and offset are written together, and only through saveListScroll.
         */
        private set

    var savedListOffset: Int = 0
        private set

    /** 是否已经把列表首次滚到底部；由 UI 层读写。 */
    var initialStickDone: Boolean = false

    /**
     * Order matters: myUserId is set before loadInitial, and pushes that arrive before the
     * identity update are compared against ChatUiState's default myUserId.
     */
    init {
        viewModelScope.launch {
            val me = repo.currentUserId()
            val avatar = resolveMyAvatar()
            _ui.update { it.copy(myUserId = me, myAvatar = avatar) }
            repo.watchConversation(conversationId)
            repo.markRead(conversationId)
            loadInitial()
        }

        // 收集 IM 实时推送：只处理当前会话、屏幕在前台且不是自己的消息
        viewModelScope.launch {
            // Each accepted push is followed by a read receipt, so the peer sees it read while the
            // screen is in front.
            repo.incomingMessages.collect { msg ->
                if (!screenActive.get()) return@collect
                if (msg.conversation_id != conversationId) return@collect
                // Own messages are skipped here because sendText and uploadAndSend append the
                // server's returned copy themselves.
                if (msg.sender_id == _ui.value.myUserId) return@collect
                appendMessage(msg)
                repo.markRead(conversationId)
            }
        }

        // 撤回推送：对方撤回消息时替换列表对应项
        viewModelScope.launch {
            // Recall pushes are not filtered by sender, so the user's own recalls from another
            // device also replace the local item.
            repo.recalledMessages.collect { msg ->
                if (!screenActive.get()) return@collect
                if (msg.conversation_id != conversationId) return@collect
                replaceMessage(msg)
            }
        }

        // 已读推送：对方推进 last_read_message_id 时更新本地 is_read 标志
        viewModelScope.launch {
            repo.conversationReads.collect { evt ->
                if (!screenActive.get()) return@collect
                if (evt.conversation_id != conversationId) return@collect
                applyPeerRead(evt.last_read_message_id)
            }
        }

        // 重连成功：补同步服务器最新消息
        viewModelScope.launch {
            // Events that arrive while the screen is in the background are dropped rather than
            // queued; onResume does its own sync.
            repo.connectionRestored.collect {
                if (!screenActive.get()) return@collect
                syncLatestFromServer()
            }
        }

        // 实时通道连接状态变化且屏幕在前台：补同步一次服务器消息（首次就绪除外）
        viewModelScope.launch {
            repo.realtimeConnected.collectLatest {
                if (!screenActive.get()) return@collectLatest
                // The first connection state seen while the screen is active only sets the flag;
                // later changes trigger a sync. collectLatest cancels a sync that is still running
                // when a newer state arrives.
                if (initialRealtimeReady.compareAndSet(false, true)) return@collectLatest
                syncLatestFromServer()
            }
        }

        // 周期兜底：每 50s 若当前屏幕在前台就 markRead 一次。
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled in onCleared.
            while (true) {
                delay(50_000)
                if (screenActive.get()) {
                    repo.markRead(conversationId)
                }
            }
        }
    }

    /** 保存列表滚动位置；负的 index 忽略。 */
    fun saveListScroll(index: Int, offset: Int) {
        if (index < 0) return
        savedListIndex = index
        // Example: (5, -20) stores index 5 and offset 0.
        savedListOffset = offset.coerceAtLeast(0)
    }

    override fun onCleared() {
        // detachRealtime releases the realtime hold only if the screen is still attached, so it is
        // harmless after an earlier detach.
        detachRealtime()
        repo.unwatchConversation(conversationId)
        // viewModelScope 此时已取消，改在 applicationScope 上取消 presence 订阅
        TelreliaApp.instance.applicationScope.launch {
            // runCatching swallows any failure, because nothing is left to report it to.
            runCatching { ChatRepository().unwatchPresence(conversationId) }
        }
        super.onCleared()
    }

    /** 附着实时订阅 */
    fun attachRealtime() {
        // compareAndSet makes repeated attaches no-ops, so each acquireRealtime is matched by
        // exactly one releaseRealtime in detachRealtime.
        if (!screenActive.compareAndSet(false, true)) return
        repo.acquireRealtime()
        viewModelScope.launch {
            try {
                repo.ensureRealtime()
            } catch (_: Throwable) {
            }
            // Reached even when ensureRealtime threw, because that error is swallowed above.
            repo.watchConversation(conversationId)
        }
    }

    /** 解绑：释放实时订阅 */
    fun detachRealtime() {
        if (!screenActive.compareAndSet(true, false)) return
        repo.releaseRealtime()
    }

    /** 确保实时连接并补同步一次最新消息 */
    fun onResume() {
        // Unlike attachRealtime, this neither checks nor sets screenActive and does not acquire
        // realtime; the sync is skipped if loadInitial is still loading.
        viewModelScope.launch {
            try {
                repo.ensureRealtime()
            } catch (_: Throwable) {
            }
            repo.watchConversation(conversationId)
            syncLatestFromServer()
        }
    }

    /** 当前账号头像：优先按 token 匹配已保存账号，其次按当前账号 id；找不到返回空串。 */
    private suspend fun resolveMyAvatar(): String {
        val accounts = TelreliaApp.instance.accountStore.accountsFlow.first()
        val activeId = TelreliaApp.instance.accountStore.activeAccountIdFlow.first()
        val token = TelreliaApp.instance.tokenStore.tokenFlow.first()
        var account: SavedAccount? = when {
            token.isNotBlank() -> accounts.firstOrNull { it.token == token && it.token.isNotBlank() }
            activeId.isNotBlank() -> accounts.firstOrNull { it.id == activeId }
            else -> null
        }
        // A non-blank token that matches no saved account leaves null here, so the lookup falls
        // back to activeId. If both fail, the result is the empty string.
        if (account == null) {
            account = accounts.firstOrNull { it.id == activeId }
        }
        return account?.avatarUrl ?: ""
    }

    /** 把消息塞进列表末尾；同一 id 已存在就替换 */
    private fun appendMessage(msg: ChatMessageItem) {
        // Replacing in place keeps the message's position, so a repeated push or a send echo
        // cannot create a duplicate.
        _messages.update { list ->
            if (list.any { it.message_id == msg.message_id }) {
                list.map { if (it.message_id == msg.message_id) msg else it }
            } else {
                list + msg
            }
        }
    }

    /**
     * 补同步：查询最新一页消息并合并进本地列表。
     * 静默 — 不改 loading 状态和 _ui.error，失败直接忽略。
     *
     * 本地没有就插入，有则更新，按 message_id 排序；只在结果与当前列表不同时才回写 _messages。
     * 有新消息入列时补一次已读回执。
     */
    private suspend fun syncLatestFromServer() {
        // loadInitial 还在执行 → 本轮补同步跳过
        if (_ui.value.loading) return
        // Any error from listMessages or markRead ends up in this discarded Result.
        runCatching {
            val data = repo.listMessages(conversationId)
            if (data.list.isNotEmpty()) {
                val current = _messages.value
                var hasNew = false
                // Server copies overwrite local ones with the same id. Example: local ids [1,2,3]
                // and server [3,4] give [1,2,3',4] with hasNew true because 4 was absent.
                val merged = buildMap<Long, ChatMessageItem>(current.size + data.list.size) {
                    current.forEach { put(it.message_id, it) }
                    data.list.forEach {
                        if (!containsKey(it.message_id)) hasNew = true
                        put(it.message_id, it)
                    }
                }.values.sortedBy { it.message_id }
                // List equality compares the elements with equals, so an unchanged page leaves the
                // flow untouched.
                if (merged != current) {
                    _messages.value = merged
                }
                if (hasNew) {
                    repo.markRead(conversationId)
                }
            }
        }
    }

    /** 用推送的消息替换本地已存在的同 id 消息（撤回场景）。 */
    private fun replaceMessage(msg: ChatMessageItem) {
        // A recall for an id that is not loaded is appended at the end, not dropped.
        _messages.update { list ->
            if (list.any { it.message_id == msg.message_id }) {
                list.map { if (it.message_id == msg.message_id) msg else it }
            } else {
                // 本地没有对应消息时追加
                list + msg
            }
        }
    }

    /** 把自己发出、未撤回且 id 不超过对方已读位置的消息标为已读。 */
    private fun applyPeerRead(lastReadMessageId: Long) {
        // Zero or negative ids cannot mark anything, so the list is left as is.
        if (lastReadMessageId <= 0L) return
        val me = _ui.value.myUserId
        _messages.update { list ->
            list.map { m ->
                if (m.sender_id == me && !m.isRecalled &&
                    m.message_id <= lastReadMessageId && !m.is_read) {
                    // Example: with lastRead 100, the user's unread, unrecalled message 95 becomes
                    // read, while 101 and recalled messages are unchanged.
                    m.copy(is_read = true)
                } else m
            }
        }
    }

    private suspend fun loadInitial() {
        // Setting loading makes syncLatestFromServer skip until this finishes, and clearing error
        // hides any previous failure.
        _ui.update { it.copy(loading = true, error = null) }
        val msgResult = runCatching {
            // 会话详情失败不影响消息加载
            val conv = runCatching { repo.getConversation(conversationId) }.getOrNull()
            val data = repo.listMessages(conversationId)
            // The first page replaces the whole list and discards whatever was there.
            _messages.value = data.list
            // This is 0 when the conversation lookup failed or reported a non-positive info_id.
            val convInfoId = conv?.info_id?.takeIf { it > 0 } ?: 0
            var infoCard = conv?.info?.takeIf { it.info_id > 0 }
            // 详情里没有 info 卡时，从消息中的 info 卡消息（msg_type 4）兜底
            if (infoCard == null && convInfoId > 0) {
                infoCard = data.list.firstOrNull {
                    it.msg_type == 4 &&
                        (it.info_card?.info_id ?: 0) == convInfoId
                }?.info_card
            }
            // Used only when the conversation has no info_id: the first msg_type 4 card with any
            // positive id is taken.
            if (infoCard == null && convInfoId <= 0) {
                infoCard = data.list.firstOrNull {
                    it.msg_type == 4 &&
                        (it.info_card?.info_id ?: 0) > 0
                }?.info_card
            }
            _ui.update { it.copy(
                loading = false,
                hasMore = data.has_more,
                title = conv?.peer?.username?.takeIf { s -> s.isNotBlank() } ?: "聊天",
                peerAvatar = conv?.peer?.avatar.orEmpty(),
                peerUserId = conv?.peer?.user_id ?: 0,
                pinnedInfo = infoCard,
            ) }
        }
        // On failure, loading is cleared and a friendly message goes to error. The list may
        // already hold the page if the failure came after it was assigned.
        msgResult.onFailure { e ->
            _ui.update { it.copy(loading = false, error = repo.friendlyError(e, "加载失败")) }
        }
    }

    /** 向上滚动加载更早一页。 */
    fun loadOlder() {
        val state = _ui.value
        // The guards stop overlapping page requests and paging during the initial load.
        if (!state.hasMore || state.loading || state.loadingOlder) return
        // The first element is the oldest message and serves as the cursor; an empty list requests
        // nothing.
        val oldest = _messages.value.firstOrNull()?.message_id ?: return
        viewModelScope.launch {
            _ui.update { it.copy(loadingOlder = true) }
            runCatching {
                val data = repo.listMessages(conversationId, oldest)
                // The older page is prepended, and local items whose ids appear in it are dropped
                // in favour of the page's copies.
                _messages.update { old ->
                    // 同 id 不重复追加
                    data.list + old.filter { o -> data.list.none { it.message_id == o.message_id } }
                }
                _ui.update { it.copy(loadingOlder = false, hasMore = data.has_more) }
            }.onFailure {
                _ui.update { it.copy(loadingOlder = false) }
            }
        }
    }

    fun togglePanel() = _ui.update { it.copy(panelOpen = !it.panelOpen) }
    fun closePanel() = _ui.update { it.copy(panelOpen = false) }

    /** 发送文字。 */
    fun sendText(text: String) {
        val t = text.trim()
        // Blank input, and any send while another send or an upload is running, is ignored.
        if (t.isEmpty() || _ui.value.sending || _ui.value.uploading) return
        viewModelScope.launch {
            _ui.update { it.copy(sending = true) }
            val res = runCatching { repo.sendText(conversationId, t) }
            // 成功不改 _ui.error
            res.onSuccess { appendMessage(it) }
            res.onFailure { AppToast.show(repo.friendlyError(it, "发送失败")) }
            // Both outcomes clear sending and close the panel.
            _ui.update { it.copy(sending = false, panelOpen = false) }
        }
    }

    /** 撤回本会话中的一条消息。 */
    fun recall(messageId: Long) {
        viewModelScope.launch {
            runCatching { repo.recall(conversationId, messageId) }
                .onSuccess { replaceMessage(it) }
                .onFailure { e -> AppToast.show(repo.friendlyError(e, "撤回失败")) }
        }
    }

    /** 选图 / 选视频后：先做本地快照并占位，上传拿到 url 再走相应 sendXxx。 */
    fun uploadAndSend(context: Context, uri: Uri, isVideo: Boolean? = null) {
        val appCtx = context.applicationContext
        val video = isVideo ?: isVideoUri(appCtx, uri)
        // This id ties the placeholder to its removal once the upload finishes.
        val pendingId = UUID.randomUUID().toString()
        // The snapshot is taken synchronously on the caller's thread; on failure, the toast shows
        // the exception message or a generic read error, and no placeholder is added.
        val snapshotResult = runCatching { MediaUploadRepository.snapshotUriForUpload(appCtx, uri, video) }
        snapshotResult.onFailure { err ->
            err.message?.takeIf { it.isNotBlank() }?.let { AppToast.show(it) }
                ?: AppToast.show(if (video) "视频读取失败" else "图片读取失败")
            return
        }
        val snapshot = snapshotResult.getOrThrow()
        // The upload reads from the snapshot's preview URI, not the original uri, and the same
        // string is shown as the placeholder.
        val previewUri = snapshot.toUploadPreviewUri()
        val previewUrl: String = previewUri.toString()
        _ui.update { state: ChatUiState ->
            state.copy(
                pendingUploads = state.pendingUploads +
                    ChatPendingUpload(
                        pendingId,
                        previewUrl,
                        video,
                    ),
                panelOpen = false,
            )
        }
        // 用 applicationScope：页面销毁后上传与发送仍会继续完成
        TelreliaApp.instance.applicationScope.launch {
            val sendResult = runCatching {
                val url = if (video) {
                    MediaUploadRepository.uploadVideoFromUri(appCtx, previewUri)
                } else {
                    MediaUploadRepository.uploadImageFromUri(appCtx, previewUri)
                }
                // A blank url throws here, so it is reported through the same failure toast as a
                // failed upload.
                check(url.isNotBlank()) { "上传返回地址为空" }
                if (video) repo.sendVideo(conversationId, url) else repo.sendImage(conversationId, url)
            }
            sendResult.onSuccess { appendMessage(it) }
            sendResult.onFailure { err ->
                AppToast.show(repo.friendlyError(err, if (video) "视频发送失败" else "图片发送失败"))
            }
            // The placeholder is removed after success or failure, and after the sent message has
            // been appended.
            _ui.update { state: ChatUiState ->
                state.copy(pendingUploads = state.pendingUploads.filter { it.id != pendingId })
            }
            // The snapshot succeeded earlier or the method would have returned, so getOrNull
            // yields the file.
            snapshotResult.getOrNull()?.let { file: File ->
                // 无论成败，snapshot 临时文件用完即删
                runCatching { file.takeIf { it.exists() }?.delete() }
            }
        }
    }

    /** 通过 ContentResolver 的 mime 类型 / 后缀推断是否是视频。 */
    private fun isVideoUri(context: Context, uri: Uri): Boolean {
        // A null type becomes the empty string, so neither prefix matches and the suffix check
        // decides.
        val mime = context.contentResolver.getType(uri)?.lowercase().orEmpty()
        if (mime.startsWith("video/")) return true
        if (mime.startsWith("image/")) return false
        // 无法从 mime 判断时走兜底：后缀判断
        val s = uri.toString().lowercase()
        return s.contains(".mp4") || s.contains(".mov") || s.contains(".m4v") ||
            s.contains(".webm") || s.contains("/video")
    }

    /** VM 工厂：注入 conversationId。 */
    class Factory(private val conversationId: Long) :
        ViewModelProvider.Factory {
        /**
         * The cast is unchecked because a ChatViewModel is built whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatViewModel(conversationId) as T
    }
}
