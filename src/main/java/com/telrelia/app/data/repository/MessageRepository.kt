/*
 * Wraps the system-message and push endpoints of ApiClient and keeps MessageStore's unread badge
 * in step with the server. bootstrap and every forced refresh read GET /message/unread_count and
 * store its total; an unforced refresh reuses a count synced within the last 30 seconds. Read
 * marks are sent best effort and followed by a fresh count. clearLocal drops the stored badge, as
 * on logout.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.MessageListData
import com.telrelia.app.data.api.MessagePushSettings
import com.telrelia.app.data.api.MessageReadBody
import com.telrelia.app.data.api.PushTokenBody
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.api.parseMessageListData
import com.telrelia.app.data.local.MessageStore
import kotlinx.coroutines.flow.first

class MessageRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
    private val store: MessageStore = TelreliaApp.instance.messageStore,
) {
    /** 已登录启动：同步一次未读数。 */
    suspend fun bootstrap() {
        refreshUnreadCount(force = true)
    }

    /**
     * 拉取未读总数（系统消息 + 聊天）并写入 [MessageStore]；非强制时 30 秒内同步过则直接返回本地值。
     */
    suspend fun refreshUnreadCount(force: Boolean = false): Int {
        if (!force) {
            val age = System.currentTimeMillis() - store.unreadSyncedAt()
            if (age in 0 until UNREAD_REUSE_MS) return store.unreadCountFlow.first()
        }
        val data = api.unwrap(api.service.messageUnreadCount())
        store.saveUnreadCount(data.count)
        return data.count
    }

    /**
     * 分页拉取系统消息；[reset] 为 true（从第一页刷新）时顺带同步未读数，失败不影响列表。
     */
    suspend fun fetchList(sinceId: String?, reset: Boolean): MessageListData {
        val envelope = api.service.messageList(sinceId?.trim()?.takeIf { it.isNotBlank() })
        api.unwrapSuccess(envelope)
        val data = parseMessageListData(envelope.data)
        if (reset) runCatching { refreshUnreadCount(force = true) }
        return data
    }

    /** 标记单条/多条已读（尽力而为，失败忽略）；非数字 id 不上报。 */
    suspend fun markRead(ids: List<String>) {
        val messageIds = ids.mapNotNull { it.trim().toIntOrNull() }
        if (messageIds.isEmpty()) return
        runCatching {
            api.unwrapSuccess(api.service.markMessagesRead(MessageReadBody(message_ids = messageIds)))
            refreshUnreadCount(force = true)
        }
    }

    /** 全部标记已读；[includeChat] 为 true 时聊天未读一并清零。 */
    suspend fun markAllRead(includeChat: Boolean) {
        api.unwrapSuccess(api.service.markMessagesRead(MessageReadBody(all = true, include_chat = includeChat)))
        runCatching { refreshUnreadCount(force = true) }
    }

    /** 上报推送 registrationId；失败抛出，由调用方重试。 */
    suspend fun registerPushToken(registrationId: String) {
        api.unwrapSuccess(api.service.registerPushToken(PushTokenBody(pushToken = registrationId.trim())))
    }

    suspend fun getPushSettings(): MessagePushSettings =
        api.unwrap(api.service.getMessagePushSettings())

    suspend fun updatePushSettings(settings: MessagePushSettings): MessagePushSettings =
        api.unwrap(api.service.updateMessagePushSettings(settings))

    /** 清空本地消息状态（未读数），登出或切换账号时调用。 */
    suspend fun clearLocal() {
        store.clear()
    }

    fun friendlySyncError(error: Throwable): String = mapHttpFailureMessage(error, "加载失败")

    private companion object {
        const val UNREAD_REUSE_MS = 30_000L
    }
}
