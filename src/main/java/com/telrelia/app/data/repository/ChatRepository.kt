/*
 * The chat side of the app over ApiClient and the shared ChatRealtimeClient. REST calls cover
 * starting a chat about a listing, paging conversations and messages, sending, recalling and read
 * receipts; the realtime client's flows are passed through for the chat screen, which acquires and
 * releases the hub connection around its lifetime. markRead is best effort, because it runs from
 * realtime collectors that must not fail.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.ChatConversationItem
import com.telrelia.app.data.api.ChatConversationListData
import com.telrelia.app.data.api.ChatConversationReadEvent
import com.telrelia.app.data.api.ChatMessageItem
import com.telrelia.app.data.api.ChatMessageListData
import com.telrelia.app.data.api.ChatMsgType
import com.telrelia.app.data.api.ChatSendBody
import com.telrelia.app.data.api.ChatWantRequest
import com.telrelia.app.data.api.ChatWantResult
import com.telrelia.app.data.api.MyPublishListData
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.chat.ChatRealtimeClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ChatRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
    private val realtime: ChatRealtimeClient = ChatRealtimeClient.shared,
) {
    /** 实时推送：新消息 / 撤回 / 对方已读 / 重连成功 / 连接状态。 */
    val incomingMessages: Flow<ChatMessageItem> get() = realtime.messages
    val recalledMessages: Flow<ChatMessageItem> get() = realtime.recalls
    val conversationReads: Flow<ChatConversationReadEvent> get() = realtime.reads
    val connectionRestored: Flow<Unit> get() = realtime.connectionRestored
    val realtimeConnected: StateFlow<Boolean> get() = realtime.connected

    /** 「我想要」：与信息发布者建立（或取回）会话。 */
    suspend fun want(infoId: Int): ChatWantResult =
        api.unwrap(api.service.chatWant(ChatWantRequest(info_id = infoId)))

    /**
     * 当前登录用户 id：假登录取 mock 资料，其次取当前账号记录，都没有再请求资料；未登录为 0。
     */
    suspend fun currentUserId(): Int {
        val app = TelreliaApp.instance
        if (app.tokenStore.currentTokens().accessToken.isBlank()) return 0
        app.tokenStore.mockUserFlow.first()?.userId?.takeIf { it > 0 }?.let { return it }
        val activeId = app.accountStore.activeId()
        if (activeId.isNotBlank()) {
            app.accountStore.findById(activeId)?.userId?.takeIf { it > 0 }?.let { return it }
        }
        return ProfileRepository(api).fetchUserProfile().user_id
    }

    suspend fun listConversations(beforeId: Long? = null): ChatConversationListData =
        api.unwrap(api.service.chatConversations(beforeId = beforeId?.takeIf { it > 0 }))

    suspend fun deleteConversation(conversationId: Long) {
        api.unwrapSuccess(api.service.chatDeleteConversation(conversationId))
    }

    suspend fun getConversation(conversationId: Long): ChatConversationItem =
        api.unwrap(api.service.chatConversation(conversationId))

    /** 拉取一页消息；[beforeId] 为空取最新一页，否则取该 id 之前的更早消息。 */
    suspend fun listMessages(conversationId: Long, beforeId: Long? = null): ChatMessageListData =
        api.unwrap(api.service.chatMessages(conversationId, beforeId = beforeId?.takeIf { it > 0 }))

    suspend fun sendText(conversationId: Long, text: String): ChatMessageItem =
        send(conversationId, ChatSendBody(msg_type = ChatMsgType.TEXT, content = text))

    suspend fun sendImage(conversationId: Long, url: String): ChatMessageItem =
        send(conversationId, ChatSendBody(msg_type = ChatMsgType.IMAGE, content = url))

    suspend fun sendVideo(conversationId: Long, url: String): ChatMessageItem =
        send(conversationId, ChatSendBody(msg_type = ChatMsgType.VIDEO, content = url))

    suspend fun sendInfoCard(conversationId: Long, infoId: Int): ChatMessageItem =
        send(conversationId, ChatSendBody(msg_type = ChatMsgType.INFO_CARD, info_id = infoId))

    /** 每条消息带一个新的 client_msg_id。 */
    private suspend fun send(conversationId: Long, body: ChatSendBody): ChatMessageItem =
        api.unwrap(
            api.service.chatSend(conversationId, body.copy(client_msg_id = UUID.randomUUID().toString())),
        )

    suspend fun recall(conversationId: Long, messageId: Long): ChatMessageItem =
        api.unwrap(api.service.chatRecall(conversationId, messageId))

    /** 已读回执（尽力而为，失败忽略）。 */
    suspend fun markRead(conversationId: Long) {
        if (conversationId <= 0) return
        runCatching { api.unwrapSuccess(api.service.chatRead(conversationId)) }
    }

    fun watchConversation(conversationId: Long) = realtime.watchConversation(conversationId)

    fun unwatchConversation(conversationId: Long) = realtime.unwatchConversation(conversationId)

    /** 离开会话：通知服务端取消在线订阅。 */
    suspend fun unwatchPresence(conversationId: Long) {
        api.unwrapSuccess(api.service.chatUnwatch(conversationId))
    }

    fun acquireRealtime() = realtime.acquire()

    fun releaseRealtime() = realtime.release()

    /** 用当前 token 建立（或确认）实时连接；未登录时不连接。 */
    suspend fun ensureRealtime() {
        val token = TelreliaApp.instance.tokenStore.currentTokens().accessToken
        if (token.isBlank()) return
        // connect may block while it resolves a fresh token, so it runs off the caller's thread.
        withContext(Dispatchers.IO) { realtime.connect(token) }
    }

    /** 某用户已发布的信息（聊天中挑选信息卡）；空白关键词与游标按 null 传。 */
    suspend fun listUserPublished(
        userId: Int,
        keyword: String? = null,
        sinceId: String? = null,
        status: Int? = null,
    ): MyPublishListData =
        api.unwrap(
            api.service.userPublishList(
                userId = userId,
                sinceId = sinceId?.takeIf { it.isNotBlank() },
                status = status,
                keyword = keyword?.trim()?.takeIf { it.isNotBlank() },
            ),
        )

    fun friendlyError(error: Throwable, fallback: String = "操作失败"): String =
        mapHttpFailureMessage(error, fallback)
}
