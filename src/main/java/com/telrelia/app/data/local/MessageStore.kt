/*
 * Keeps the message badge state in the app_messages DataStore: the unread total (system messages
 * plus chats) last reported by the server and when it was read. Observers get the count through
 * unreadCountFlow; clear drops everything, so a logged-out or switched account starts at zero.
 */
package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class MessageStore(private val context: Context) {
    private val unreadCountKey = intPreferencesKey("unread_count")
    private val unreadSyncedAtKey = longPreferencesKey("unread_synced_at")

    /** 未读总数（系统消息 + 聊天）；未写入时为 0。 */
    val unreadCountFlow: Flow<Int> = context.messageStore.data.map { prefs -> prefs[unreadCountKey] ?: 0 }

    /** 上次从服务端同步未读数的时间（毫秒），从未同步为 0。 */
    suspend fun unreadSyncedAt(): Long = context.messageStore.data.first()[unreadSyncedAtKey] ?: 0L

    suspend fun saveUnreadCount(count: Int, syncedAt: Long = System.currentTimeMillis()) {
        context.messageStore.edit { prefs ->
            // Negative counts from the server are stored as 0.
            prefs[unreadCountKey] = count.coerceAtLeast(0)
            prefs[unreadSyncedAtKey] = syncedAt
        }
    }

    suspend fun clear() {
        context.messageStore.edit { prefs -> prefs.clear() }
    }
}
