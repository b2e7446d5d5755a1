/*
 * Keeps one shared SignalR hub connection for chat, opened while at least one holder has called
 * acquire and closed when the last holder releases. connect and bindAccessToken go through
 * startNewConnection, which resolves an access token (refreshed if needed), registers the hub
 * handlers and starts the hub. Incoming payloads are normalized, decoded and pushed into the
 * messages, recalls and reads flows. A close or a failed start schedules a retry with exponential
 * backoff on one daemon thread. A successful start re-subscribes the watched conversation and
 * emits connectionRestored.
 */
package com.telrelia.app.data.chat

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import com.telrelia.app.BuildConfig
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ChatConversationReadEvent
import com.telrelia.app.data.api.ChatMessageItem
import com.telrelia.app.data.api.allowUnsafeSslIfDev
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.floor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.Dns

/**
 * 聊天实时推送（SignalR）：全局单连接，由 acquire/release 计数控制连接。
 * 使用 @Synchronized 保证线程安全，字段使用 AtomicReference 等原子类型。
 */
class ChatRealtimeClient {
    /**
     * Decodes hub payloads: unknown keys are skipped, and nulls or unknown enum values for fields
     * with defaults fall back to those defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Holds the live hub, or null. onClosed and the start-failure handler clear it only if it
     * still holds their own connection, so an old hub's callbacks never clear a newer connection.
     */
    private val connectionRef = AtomicReference<HubConnection?>(null)
    /**
     * Holds the latest token to use. An empty value makes scheduleReconnect do nothing.
     */
    private val tokenRef = AtomicReference("")
    /**
     * Holds the token the current hub connected with. connect and bindAccessToken compare against
     * it to skip reconnecting when the same token is already live. Every stop, close or failed
     * start resets it to empty.
     */
    private val connectedTokenRef = AtomicReference("")
    /**
     * Holds the conversation to re-watch after each successful start; 0 means none.
     */
    private val watchingConversationId = AtomicLong(0)

    /** 持有者数；>0 表示应保持连接 */
    private val holders = AtomicInteger(0)
    /**
     * Tells the start callbacks, onClosed and retry tasks whether a connection is still wanted, so
     * nothing reconnects after disconnect.
     */
    private val desiredConnected = AtomicBoolean(false)
    /**
     * True while a retry is pending, so repeated close or failure events do not queue extra
     * retries.
     */
    private val reconnecting = AtomicBoolean(false)
    /**
     * Lets a failed start force one token refresh before falling back to backoff. It is reset
     * after a successful start and on disconnect.
     */
    private val refreshOnFailOnce = AtomicBoolean(false)
    /**
     * Counts retries since the last success and drives the backoff delay.
     */
    private val reconnectAttempt = AtomicInteger(0)
    /**
     * One daemon thread runs retries and the post-failure refresh one at a time and does not keep
     * the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "chat-signalr").apply { isDaemon = true }
    }
    private val reconnectTask = AtomicReference<java.util.concurrent.ScheduledFuture<*>?>(null)

    /**
     * tryEmit never suspends. With no collector the value is dropped, and when the 64-slot buffer
     * is full for a slow collector, new messages are lost.
     */
    private val _messages = MutableSharedFlow<ChatMessageItem>(extraBufferCapacity = 64)
    val messages = _messages.asSharedFlow()
    private val _recalls = MutableSharedFlow<ChatMessageItem>(extraBufferCapacity = 32)
    val recalls = _recalls.asSharedFlow()
    private val _reads = MutableSharedFlow<ChatConversationReadEvent>(extraBufferCapacity = 32)
    val reads = _reads.asSharedFlow()

    /** 每次连接成功后发出一次，供聊天页补拉数据 */
    private val _connectionRestored = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val connectionRestored = _connectionRestored.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * Reads the hub state directly, so it can briefly differ from connected, which is only updated
     * in callbacks.
     */
    val isConnected: Boolean get() = connectionRef.get()?.connectionState == HubConnectionState.CONNECTED

    /** 本地推入消息，与推送合并到同一流 */
    fun emitLocal(message: ChatMessageItem) {
        _messages.tryEmit(message)
    }

    fun emitLocalRecall(message: ChatMessageItem) {
        _recalls.tryEmit(message)
    }

    fun hasHolders(): Boolean = holders.get() > 0

    /**
     * Only the first holder, moving the count from 0 to 1, sets desiredConnected. No connection
     * opens here; a later connect call opens it.
     */
    fun acquire() {
        if (holders.incrementAndGet() == 1) desiredConnected.set(true)
    }

    @Synchronized
    fun release() {
        // The count is clamped at 0, so extra release calls never make it negative. Reaching 0
        // tears everything down, including the cached token.
        if (holders.updateAndGet { (it - 1).coerceAtLeast(0) } == 0) {
            disconnect()
        }
    }

    @Synchronized
    fun connect(accessToken: String) {
        // Does nothing without a token or without a holder, so callers must acquire before
        // connect.
        if (accessToken.isBlank()) return
        if (holders.get() <= 0) return
        desiredConnected.set(true)
        tokenRef.set(accessToken)
        val existing = connectionRef.get()
        // With the same token on a live hub, this only resets backoff and republishes the
        // connected flag instead of rebuilding the hub.
        if (existing?.connectionState == HubConnectionState.CONNECTED) {
            if (connectedTokenRef.get() == accessToken) {
                reconnectAttempt.set(0)
                _connected.value = true
                return
            }
        }
        startNewConnection()
    }

    @Synchronized
    fun bindAccessToken(accessToken: String) {
        // A blank token resets the whole client, holder count included.
        if (accessToken.isBlank()) {
            disconnect()
            return
        }
        tokenRef.set(accessToken)
        val existing = connectionRef.get()
        if (existing?.connectionState == HubConnectionState.CONNECTED) {
            if (connectedTokenRef.get() == accessToken) {
                _connected.value = true
                return
            }
        }
        // Without holders the token is only stored for a later connect.
        if (holders.get() > 0) {
            desiredConnected.set(true)
            startNewConnection()
        }
    }

    /**
     * 切换账号/身份时立即拆掉 Hub，保留持有计数与期望连接状态。
     */
    @Synchronized
    fun tearDownForAccountSwitch() {
        // Unlike disconnect, this keeps holders, desiredConnected and tokenRef, so a following
        // connect or bindAccessToken with the new account's token can reconnect at once.
        cancelReconnect(true)
        watchingConversationId.set(0)
        connectedTokenRef.set("")
        stopConnectionOnly()
    }

    @Synchronized
    fun disconnect() {
        // Because holders drop to 0, every holder must acquire again before a connect has any
        // effect.
        holders.set(0)
        desiredConnected.set(false)
        cancelReconnect(true)
        watchingConversationId.set(0)
        tokenRef.set("")
        connectedTokenRef.set("")
        refreshOnFailOnce.set(false)
        stopConnectionOnly()
    }

    /**
     * 进入某会话时向后端订阅 SignalR 会话群组。
     */
    fun watchConversation(conversationId: Long) {
        if (conversationId <= 0) return
        watchingConversationId.set(conversationId)
        // If the hub is not connected yet, sendWatch does nothing, and the stored id is replayed
        // once start succeeds.
        sendWatch(conversationId)
    }

    /**
     * 仅当当前正在看的会话即为 [conversationId] 时清除（或传入 0 强制清除）。
     * - [conversationId] > 0：仅当仍订阅该会话时清除记录，避免误清新进入的会话。
     * - [conversationId] <= 0：无条件清除。
     */
    fun unwatchConversation(conversationId: Long = watchingConversationId.get()) {
        if (conversationId > 0) {
            // Example: watch 7, then watch 9, then unwatchConversation(7) leaves 9 recorded,
            // because the compareAndSet no longer matches.
            if (!watchingConversationId.compareAndSet(conversationId, 0)) return
        } else {
            watchingConversationId.set(0)
        }
        // The server call goes out only when the record was cleared and the hub is connected, and
        // any failure is swallowed.
        val connection = connectionRef.get() ?: return
        if (connection.connectionState != HubConnectionState.CONNECTED) return
        runCatching {
            // Hub 方法无参
            connection.send("UnwatchConversation")
        }
    }

    private fun stopConnectionOnly() {
        connectedTokenRef.set("")
        _connected.value = false
        // getAndSet empties the ref before stopping, so the old hub's onClosed sees a mismatch and
        // does not clear a newer connection's token.
        val old = connectionRef.getAndSet(null)
        // Only a connected hub is stopped here. A hub still connecting is just dropped from the
        // ref, and its start callback stops it because the ref no longer matches.
        if (old?.connectionState == HubConnectionState.CONNECTED) {
            runCatching { old.stop().subscribe({}, {}) }
        }
    }

    private fun startNewConnection() {
        cancelReconnect(clearReconnecting = true)
        val existing = connectionRef.get()
        // A hub that is already connecting is left to finish rather than raced by a second one.
        if (existing?.connectionState == HubConnectionState.CONNECTING) return
        stopConnectionOnly()
        if (!desiredConnected.get() || holders.get() <= 0) return
        // Resolving the token first means a missing session aborts before any hub is built.
        val token = resolveAccessTokenForHub(forceRefreshIfExpired = true)
        if (token.isBlank()) return
        tokenRef.set(token)
        val url = "${BuildConfig.API_BASE_URL.trimEnd('/')}/hubs/chat"
        // The deferred provider runs on every negotiate or handshake, so each attempt resolves a
        // current token on an io thread.
        val conn = HubConnectionBuilder.create(url)
            .withAccessTokenProvider(
                Single.defer {
                    Single.fromCallable {
                        resolveAccessTokenForHub(forceRefreshIfExpired = true)
                    }.subscribeOn(Schedulers.io())
                },
            )
            .withKeepAliveInterval(15000L)
            .withServerTimeout(60000L)
            .setHttpClientBuilderCallback { b ->
                b.dns(preferIpv4Dns())
                allowUnsafeSslIfDev(b)
                // 长连接不设读超时
                b.connectTimeout(30, TimeUnit.SECONDS)
                // 0 disables the read timeout; the 15-second keep-alive and 60-second server
                // timeout detect dead links instead.
                b.readTimeout(0, TimeUnit.SECONDS)
                b.writeTimeout(30, TimeUnit.SECONDS)
            }
            .build()

        // The handlers accept Any, and normalizeHubJson turns whatever arrives into a JSON string.
        // Payloads that fail to decode are dropped.
        conn.on("ReceiveMessage", { payload: Any? ->
            decodeMessage(payload)?.let { _messages.tryEmit(it) }
        }, Any::class.java)

        conn.on("MessageRecalled", { payload: Any? ->
            decodeMessage(payload)?.let { _recalls.tryEmit(it) }
        }, Any::class.java)

        conn.on("ConversationRead", { payload: Any? ->
            decodeRead(payload)?.let { _reads.tryEmit(it) }
        }, Any::class.java)

        conn.onClosed {
            if (connectionRef.compareAndSet(conn, null)) {
                connectedTokenRef.set("")
            } else if (connectionRef.get() != null) {
                return@onClosed
            }
            _connected.value = false
            // Only a still-wanted connection schedules a retry after closing.
            if (desiredConnected.get()) scheduleReconnect()
        }

        // 必须先写入 ref，invoke WatchConversation 依赖 connectionRef
        connectionRef.set(conn)
        conn.start().subscribe(
            {
                // A success for a hub that was replaced or is no longer wanted stops that hub
                // instead of publishing it.
                if (desiredConnected.get() && connectionRef.get() === conn) {
                    reconnectAttempt.set(0)
                    reconnecting.set(false)
                    refreshOnFailOnce.set(false)
                    // 先标记已连接，再订阅会话
                    connectedTokenRef.set(tokenRef.get())
                    _connected.value = true
                    // Re-subscribes a conversation that was watched before this hub came up, now
                    // that the hub reports CONNECTED.
                    watchingConversationId.get().takeIf { it > 0 }?.let { sendWatch(it) }
                    // 通知订阅方连接已恢复（在 WatchConversation 之后）
                    _connectionRestored.tryEmit(Unit)
                } else {
                    runCatching { conn.stop().subscribe({}, {}) }
                }
            },
            {
                if (connectionRef.compareAndSet(conn, null)) {
                    connectedTokenRef.set("")
                } else if (connectionRef.get() != null) {
                    return@subscribe
                }
                _connected.value = false
                if (!desiredConnected.get()) return@subscribe
                // The first failure since the last success forces a token refresh on the scheduler
                // thread and retries through connect. Later failures go straight to backoff.
                if (refreshOnFailOnce.compareAndSet(false, true)) {
                    scheduler.execute {
                        val fresh = resolveAccessTokenForHub(forceRefreshIfExpired = true, forceRefresh = true)
                        if (fresh.isNotBlank()) connect(fresh) else scheduleReconnect()
                    }
                } else {
                    scheduleReconnect()
                }
            },
        )
    }

    /**
     * 连接前校验/刷新 access，避免协商或 WebSocket 握手携带已过期令牌；失败时回退为当前缓存的令牌。
     */
    private fun resolveAccessTokenForHub(
        forceRefreshIfExpired: Boolean,
        forceRefresh: Boolean = false,
    ): String {
        // runBlocking blocks the calling thread. Any exception falls back to the cached tokenRef
        // value.
        return runCatching {
            runBlocking {
                val app = TelreliaApp.instance
                val tokens = app.tokenStore.currentTokens()
                if (tokens.accessToken.isBlank()) return@runBlocking ""
                val now = System.currentTimeMillis()
                val exp = tokens.accessExpiresAtMillis
                // Example: with exp 45 seconds away, exp <= now + 60,000 holds, so the token
                // counts as near expiry. An exp of 0 or less never counts as near expiry.
                val accessNearExpiry = exp > 0L && exp <= now + AccessTokenRefreshSkewMs
                val shouldRefresh = forceRefresh ||
                    (forceRefreshIfExpired && accessNearExpiry && tokens.refreshToken.isNotBlank())
                // Without a refresh token no refresh happens, even when forced, and the stored
                // access token is returned.
                if (!shouldRefresh || tokens.refreshToken.isBlank()) {
                    tokenRef.set(tokens.accessToken)
                    return@runBlocking tokens.accessToken
                }
                val refreshed = app.apiClient.tryRefreshAccessToken()
                if (refreshed != null && refreshed.accessToken.isNotBlank()) {
                    tokenRef.set(refreshed.accessToken)
                    return@runBlocking refreshed.accessToken
                }
                // A failed refresh still returns the stored token.
                tokenRef.set(tokens.accessToken)
                tokens.accessToken
            }
        }.getOrElse { tokenRef.get() }
    }

    private fun sendWatch(conversationId: Long) {
        val connection = connectionRef.get() ?: return
        if (connection.connectionState != HubConnectionState.CONNECTED) return
        runCatching {
            // Errors from the invoke are ignored.
            connection.invoke("WatchConversation", conversationId).subscribe({}, {})
        }
    }

    private fun scheduleReconnect() {
        if (!desiredConnected.get() || tokenRef.get().isBlank()) return
        if (!reconnecting.compareAndSet(false, true) && reconnectTask.get() != null) return
        reconnecting.set(true)
        // The delay doubles per attempt: attempts 1 to 5 wait 1, 2, 4, 8 and 16 seconds. Attempt 6
        // gives 32, clamped to 30, and the counter stops at 6, so every later retry also waits 30
        // seconds.
        val attempt = reconnectAttempt.incrementAndGet().coerceAtMost(6)
        val delaySec = (1L shl (attempt - 1)).coerceAtMost(30)
        // Replaces any pending task without clearing reconnecting, which was just set.
        cancelReconnect(clearReconnecting = false)
        val task = scheduler.schedule({
            reconnecting.set(false)
            if (!desiredConnected.get()) return@schedule
            val conn = connectionRef.get()
            // Another path may have connected meanwhile, so the task only resets backoff.
            if (conn?.connectionState == HubConnectionState.CONNECTED) {
                reconnectAttempt.set(0)
                return@schedule
            }
            val freshToken = resolveAccessTokenForHub(forceRefreshIfExpired = true)
            if (freshToken.isBlank()) return@schedule
            // connect does nothing if no holder remains by the time the task runs.
            runCatching { connect(freshToken) }
        }, delaySec, TimeUnit.SECONDS)
        reconnectTask.set(task)
    }

    private fun cancelReconnect(clearReconnecting: Boolean = true) {
        // cancel(false) lets a task that is already running finish.
        reconnectTask.getAndSet(null)?.cancel(false)
        if (clearReconnecting) reconnecting.set(false)
    }

    private fun decodeMessage(payload: Any?): ChatMessageItem? =
        runCatching {
            normalizeHubJson(payload)?.let { json.decodeFromString(ChatMessageItem.serializer(), it) }
        }.getOrNull()

    private fun decodeRead(payload: Any?): ChatConversationReadEvent? =
        runCatching {
            normalizeHubJson(payload)?.let { json.decodeFromString(ChatConversationReadEvent.serializer(), it) }
        }.getOrNull()

    private fun normalizeHubJson(payload: Any?): String? {
        if (payload == null) return null
        // A String is taken as serialized JSON. Anything else, such as a map built by the hub
        // protocol, is re-serialized with Gson.
        val raw = when (payload) {
            is String -> payload.trim().takeIf { it.isNotBlank() } ?: return null
            else -> Gson().toJson(payload)
        }
        val root = JsonParser.parseString(raw)
        // Top-level primitives pass through unchanged.
        if (root.isJsonObject) coerceIntegralNumbers(root.asJsonObject)
        if (root.isJsonArray) coerceIntegralNumbers(root.asJsonArray)
        return root.toString()
    }

    /**
     * Rewrites whole-number values as longs so integer fields decode. Example: 42.0 becomes 42,
     * while 42.5 stays as it is.
     */
    private fun coerceIntegralNumbers(obj: JsonObject) {
        // Keys are copied first because addProperty replaces entries in the map being iterated.
        for (key in obj.keySet().toList()) {
            val el = obj.get(key) ?: continue
            when {
                el.isJsonObject -> coerceIntegralNumbers(el.asJsonObject)
                el.isJsonArray -> coerceIntegralNumbers(el.asJsonArray)
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> {
                    val d = el.asDouble
                    if (!d.isNaN() && !d.isInfinite() && d == floor(d)) {
                        obj.addProperty(key, d.toLong())
                    }
                }
            }
        }
    }

    private fun coerceIntegralNumbers(arr: JsonArray) {
        // Only nested objects and arrays are walked; numbers placed directly in an array keep
        // their form.
        for (i in 0 until arr.size()) {
            val el = arr.get(i)
            when {
                el.isJsonObject -> coerceIntegralNumbers(el.asJsonObject)
                el.isJsonArray -> coerceIntegralNumbers(el.asJsonArray)
            }
        }
    }

    companion object {
        /**
         * Tokens expiring within this one-minute window are refreshed before connecting.
         */
        private const val AccessTokenRefreshSkewMs = 60_000L

        /** 优先 IPv4 再试 IPv6。 */
        private fun preferIpv4Dns(): Dns =
            object : Dns {
                // The sort is stable, so IPv4 addresses come first while each family keeps the
                // system order.
                override fun lookup(hostname: String): List<InetAddress> =
                    Dns.SYSTEM.lookup(hostname).sortedWith(
                        compareBy { addr ->
                            if (addr is Inet4Address) 0 else 1
                        },
                    )
            }

        /**
         * lazy's default synchronized mode creates the instance once, even under concurrent first
         * access.
         */
        val shared: ChatRealtimeClient by lazy { ChatRealtimeClient() }
    }
}
