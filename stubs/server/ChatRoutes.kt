/*
 * Stand-in backend (see StubServer.kt): chat over REST (conversations, messages, recall, read,
 * unread), system messages, push settings and push tokens, and the SignalR hub at /hubs/chat
 * (negotiate + WebSocket, JSON hub protocol: handshake, invocations, pings; ReceiveMessage,
 * MessageRecalled and ConversationRead pushed to the members' connections).
 * Message pages come oldest first (before_id = the oldest id the client holds).
 */
package com.telrelia.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Conversation(val id: Long, val a: Int, val b: Int, var infoId: Int, val createdAt: String) {
    var lastMsgId = 0L
    val hidden = mutableSetOf<Int>()
    val readUpTo = HashMap<Int, Long>()
    fun members() = listOf(a, b)
    fun peerOf(uid: Int) = if (uid == a) b else a
}

class Msg(
    val id: Long, val conv: Long, val sender: Int, val type: Int, val content: String, val infoId: Int?, val orderId: Long?,
    val inviteId: Long?, var status: Int, val clientMsgId: String?, val createdAt: String, val at: Long,
)

class SysMsg(val id: Long, val uid: Int, val title: String, val content: String, val type: String, val relatedType: Int, val relatedId: Long, val createdAt: String, var read: Boolean = false)

private const val RS = '\u001e'

/** Realtime connections by user; frames are SignalR JSON hub protocol messages ended by 0x1E. */
class Hub {
    class Conn(val ws: WebSocket, val uid: Int) { var ready = false; var watching = 0L }
    val conns = CopyOnWriteArrayList<Conn>()
    val pending = HashMap<String, Int>()
    private val pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-hub-ping").apply { isDaemon = true } }
        .apply { scheduleAtFixedRate({ conns.filter { it.ready }.forEach { it.ws.send("{\"type\":6}$RS") } }, 15, 15, TimeUnit.SECONDS) }

    fun listener(uid: Int) = object : WebSocketListener() {
        var conn: Conn? = null
        override fun onOpen(webSocket: WebSocket, response: Response) { conn = Conn(webSocket, uid).also { conns += it } }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val c = conn ?: return
            for (frame in text.split(RS).filter { it.isNotBlank() }) {
                val m = runCatching { Json.parseToJsonElement(frame) as JsonObject }.getOrNull() ?: continue
                if (!c.ready) {
                    // Only the protocol name is checked and the handshake's version field is
                    // ignored, whereas an ASP.NET Core SignalR server also rejects a version of
                    // the json protocol it does not support.
                    val ok = m.str("protocol") == "json"
                    webSocket.send((if (ok) "{}" else "{\"error\":\"Requested protocol '${m.str("protocol")}' is not available.\"}") + RS)
                    if (ok) c.ready = true else webSocket.close(1000, null)
                    continue
                }
                // Only invocations (1) and the client's close (7) are acted on. Pings and every
                // other message type, stream invocations and cancels included, are dropped without
                // a reply, where SignalR would run or reject a stream invocation.
                when (m.int("type")) {
                    1 -> {
                        val arg = (m["arguments"] as? kotlinx.serialization.json.JsonArray)?.firstOrNull() as? JsonPrimitive
                        val error = when (m.str("target")) {
                            "WatchConversation" -> { c.watching = arg?.content?.toLongOrNull() ?: 0; null }
                            "UnwatchConversation" -> { c.watching = 0; null }
                            else -> "Unknown hub method '${m.str("target")}'"
                        }
                        m.str("invocationId")?.let { webSocket.send(o("type" to 3, "invocationId" to it, "error" to error).toString() + RS) }
                    }
                    // The client closes the socket right after its Close message; a close from this
                    // side at the same time could cut the socket before either close frame was read.
                    7 -> conns.remove(c)
                }
            }
        }
        // The Java client sends its frames as binary WebSocket messages.
        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) = onMessage(webSocket, bytes.utf8())
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { conns.remove(conn); webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { conns.remove(conn) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conns.remove(conn) }
    }

    fun push(uids: Collection<Int>, target: String, payload: (Int) -> JsonObject) {
        conns.filter { it.ready && it.uid in uids }.forEach { c ->
            c.ws.send(o("type" to 1, "target" to target, "arguments" to listOf(payload(c.uid))).toString() + RS)
        }
    }

    fun closeUser(uid: Int) = conns.filter { it.uid == uid }.forEach { it.ws.close(1000, null); conns.remove(it) }
    fun closeAll() { pinger.shutdownNow(); conns.forEach { runCatching { it.ws.close(1000, null) } }; conns.clear() }
}

fun Store.openConversation(me: Int, peer: Int, infoId: Int): Conversation {
    val c = conversations.values.firstOrNull { it.members().containsAll(listOf(me, peer)) && (me != peer) }
        ?: Conversation(nextId("conversation"), me, peer, infoId, now()).also { conversations[it.id] = it }
    if (infoId > 0) c.infoId = infoId
    c.hidden.remove(me)
    return c
}

fun Store.postMessage(c: Conversation, sender: Int, type: Int, content: String, infoId: Int? = null, orderId: Long? = null, inviteId: Long? = null, clientMsgId: String? = null): Msg {
    val m = Msg(nextId("message"), c.id, sender, type, content, infoId, orderId, inviteId, 0, clientMsgId, now(), nowSec())
    messages[m.id] = m
    c.lastMsgId = m.id
    c.hidden.clear()
    c.readUpTo[sender] = m.id
    hub.push(c.members(), "ReceiveMessage") { msgJson(m, it) }
    return m
}

fun Store.notify(uid: Int, title: String, content: String, relatedType: Int, relatedId: Long, type: String = "system") {
    val id = nextId("sysmsg")
    sysMessages[id] = SysMsg(id, uid, title, content, type, relatedType, relatedId, now())
}

private fun Store.infoCard(i: Info) = o("info_id" to i.info_id, "info_type" to i.info_type, "owner_user_id" to i.user_id, "title" to i.title,
    "cover_url" to (i.cover_url ?: i.image_urls.firstOrNull()), "price_min" to i.price_min, "price_max" to i.price_max)

fun Store.msgJson(m: Msg, viewer: Int): JsonObject {
    val c = conversations.getValue(m.conv)
    val reader = if (m.sender == viewer) c.peerOf(viewer) else viewer
    val recalled = m.status == 1
    return o("message_id" to m.id, "conversation_id" to m.conv, "sender_id" to m.sender, "msg_type" to m.type, "status" to m.status,
        "content" to if (recalled && m.sender != viewer) "" else m.content, "client_msg_id" to m.clientMsgId, "created_at" to m.createdAt,
        "is_read" to ((c.readUpTo[reader] ?: 0) >= m.id),
        "can_reedit" to (recalled && m.sender == viewer && m.type == 1 && nowSec() - m.at < 300),
        "info_card" to m.infoId?.let { infos[it] }?.let { infoCard(it) },
        "order_card" to m.orderId?.let { orders[it] }?.let { orderCard(it) },
        "company_invite_card" to m.inviteId?.let { invites[it] }?.let { inviteCard(it) })
}

private fun preview(m: Msg) = if (m.status == 1) "撤回了一条消息" else when (m.type) {
    1 -> m.content; 2 -> "[图片]"; 3 -> "[视频]"; 4 -> "[商品]"; 5 -> "[订单]"; 6 -> "[企业邀请]"; else -> "[消息]"
}

fun Store.unread(c: Conversation, uid: Int) = messages.values.count { it.conv == c.id && it.sender != uid && it.id > (c.readUpTo[uid] ?: 0) }

fun Store.convJson(c: Conversation, viewer: Int): JsonObject {
    val last = messages[c.lastMsgId]
    val peer = users[c.peerOf(viewer)]
    return o("conversation_id" to c.id, "info_id" to c.infoId, "last_msg_type" to (last?.type ?: 0), "unread" to unread(c, viewer),
        "info" to liveInfo(c.infoId)?.let { infoCard(it) },
        "peer" to o("user_id" to c.peerOf(viewer), "username" to (peer?.takeUnless { it.deleted }?.username ?: "已注销用户"), "avatar" to peer?.avatar),
        "last_msg_preview" to (last?.let(::preview) ?: ""), "last_msg_at" to last?.createdAt, "created_at" to c.createdAt)
}

fun Store.markRead(c: Conversation, uid: Int) {
    if (c.lastMsgId <= (c.readUpTo[uid] ?: 0)) return
    c.readUpTo[uid] = c.lastMsgId
    hub.push(c.members(), "ConversationRead") { o("conversation_id" to c.id, "reader_id" to uid, "last_read_message_id" to c.lastMsgId) }
}

private fun Call.conversation(): Conversation =
    store.conversations[pl("id")]?.takeIf { me in it.members() } ?: fail(404, "会话不存在")

fun Router.chatRoutes() {
    post("/chat/want") {
        val info = store.liveInfo(body.int("info_id"))?.takeIf { it.status == 1 } ?: fail(404, "信息不存在或已下架")
        if (info.user_id == me) fail(400, "不能和自己聊天")
        val fresh = store.conversations.values.none { it.members().containsAll(listOf(me, info.user_id)) && it.infoId == info.info_id }
        val c = store.openConversation(me, info.user_id, info.info_id)
        if (fresh) store.postMessage(c, me, 4, info.title, infoId = info.info_id)
        o("conversation" to store.convJson(c, me))
    }
    get("/chat/conversations") {
        val all = store.conversations.values.filter { me in it.members() && me !in it.hidden && it.lastMsgId > 0 }.sortedByDescending { it.lastMsgId }
        val before = ql("before_id")?.takeIf { it > 0 }
        val size = (qi("page_size") ?: 20).coerceIn(1, 100)
        val at = all.indexOfFirst { it.id == before }
        val rest = if (before == null || at < 0) all else all.drop(at + 1)
        o("list" to rest.take(size).map { store.convJson(it, me) }, "has_more" to (rest.size > size))
    }
    get("/chat/conversations/{id}") { store.convJson(conversation(), me) }
    get("/chat/conversations/{id}/messages") {
        val c = conversation()
        val page = beforePage(store.messages.values.filter { it.conv == c.id }, 30, { it.id }) { store.msgJson(it, me) }
        o("list" to (page["list"] as kotlinx.serialization.json.JsonArray).reversed(), "has_more" to page["has_more"])
    }
    post("/chat/conversations/{id}/messages") {
        val c = conversation()
        if (store.liveUser(c.peerOf(me)) == null) fail(400, "对方账号已注销")
        val type = body.int("msg_type") ?: fail(400, "参数错误")
        val content = body.str("content")?.trim().orEmpty()
        val clientId = body.str("client_msg_id")?.takeIf { it.isNotBlank() }
        store.messages.values.firstOrNull { clientId != null && it.conv == c.id && it.sender == me && it.clientMsgId == clientId }
            ?.let { return@post store.msgJson(it, me) }
        var infoId: Int? = null; var orderId: Long? = null; var inviteId: Long? = null
        when (type) {
            1 -> if (content.isEmpty()) fail(400, "消息不能为空") else if (content.length > 1000) fail(400, "消息过长")
            2, 3 -> if (!content.startsWith("http")) fail(400, "文件地址无效")
            4 -> infoId = store.liveInfo(body.int("info_id") ?: content.toIntOrNull())?.info_id ?: fail(404, "信息不存在")
            5 -> orderId = store.findOrder(content.toLongOrNull() ?: 0)?.takeIf { setOf(it.buyerId, it.sellerId) == c.members().toSet() }?.id ?: fail(404, "订单不存在")
            6 -> inviteId = store.invites[content.toLongOrNull() ?: 0]?.takeIf { setOf(it.inviter, it.invitee) == c.members().toSet() }?.id ?: fail(404, "邀请不存在")
            else -> fail(400, "不支持的消息类型")
        }
        val text = if (type == 4) store.infos.getValue(infoId!!).title else content
        store.msgJson(store.postMessage(c, me, type, text, infoId, orderId, inviteId, clientId), me)
    }
    post("/chat/conversations/{id}/messages/{messageId}/recall") {
        val c = conversation()
        val m = store.messages[pl("messageId")]?.takeIf { it.conv == c.id } ?: fail(404, "消息不存在")
        if (m.sender != me) fail(403, "只能撤回自己的消息")
        if (m.status == 0) {
            if (store.nowSec() - m.at > 120) fail(400, "超过2分钟的消息不能撤回")
            m.status = 1
            store.hub.push(c.members(), "MessageRecalled") { store.msgJson(m, it) }
        }
        store.msgJson(m, me)
    }
    post("/chat/conversations/{id}/read") {
        val c = conversation()
        store.markRead(c, me)
        o("conversation_id" to c.id, "last_read_message_id" to (c.readUpTo[me] ?: 0))
    }
    post("/chat/conversations/{id}/unwatch") {
        val c = conversation()
        store.hub.conns.filter { it.uid == me && it.watching == c.id }.forEach { it.watching = 0 }
        o("conversation_id" to c.id)
    }
    delete("/chat/conversations/{id}") {
        val c = conversation()
        store.markRead(c, me)
        c.hidden += me
        o("conversation_id" to c.id)
    }
    get("/chat/unread_count") {
        o("count" to store.conversations.values.filter { me in it.members() && me !in it.hidden }.sumOf { store.unread(it, me) })
    }

    // ── system messages, push ──
    get("/message/list") {
        val all = store.sysMessages.values.filter { it.uid == me }.sortedByDescending { it.id }
        val (items, next) = slice(all)
        o("list" to items.map {
            o("id" to it.id, "title" to it.title, "content" to it.content, "type" to it.type, "related_type" to it.relatedType,
                "related_id" to it.relatedId, "created_at" to it.createdAt, "is_read" to it.read)
        }, "since_id" to next)
    }
    get("/message/unread_count") {
        val msg = store.sysMessages.values.count { it.uid == me && !it.read }
        val chat = store.conversations.values.filter { me in it.members() && me !in it.hidden }.sumOf { store.unread(it, me) }
        o("count" to msg + chat, "message_count" to msg, "chat_count" to chat)
    }
    post("/message/read") {
        val ids = body.longs("message_ids").orEmpty().toSet()
        val all = body.bool("all") == true
        val marked = store.sysMessages.values.filter { it.uid == me && !it.read && (all || it.id in ids) }.onEach { it.read = true }.size
        if (body.bool("include_chat") == true) store.conversations.values.filter { me in it.members() }.forEach { store.markRead(it, me) }
        o("marked" to marked)
    }
    get("/message/push_settings") { pushSettings(me) }
    put("/message/push_settings") {
        // The client leaves out values equal to the defaults (dnd off, the rest on).
        val next = o(*listOf("dnd", "push_chat", "push_notice", "push_interaction").map { k -> k to (body.bool(k) ?: (k != "dnd")) }.toTypedArray())
        store.pushSettings[me] = next
        next
    }
    post("/device/push_token") {
        val t = body.str("push_token")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "参数错误")
        store.pushTokens[me] = "${body.str("platform") ?: "android"}:$t"
        o("registered" to true)
    }

    // ── SignalR hub ──
    post("/hubs/chat/negotiate") {
        val token = UUID.randomUUID().toString()
        store.hub.pending[token] = me
        // Only WebSockets is offered, where an ASP.NET Core SignalR server lists Server-Sent
        // Events and long polling as well by default. The connectionId is just the first 8
        // characters of the connection token rather than a separate id.
        MockResponse().setHeader("Content-Type", "application/json").setBody(o("negotiateVersion" to 1, "connectionId" to token.take(8),
            "connectionToken" to token, "availableTransports" to listOf(o("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary")))).toString())
    }
    get("/hubs/chat", open = true) {
        val owner = q("id")?.let { store.hub.pending.remove(it) }
        // A request that already carries a signed-in user connects even when its id was never
        // issued by negotiate. SignalR answers a WebSocket request with an unknown connection id
        // with 404.
        val user = uid ?: owner ?: return@get MockResponse().setResponseCode(401)
        MockResponse().withWebSocketUpgrade(store.hub.listener(user))
    }
}

private fun Call.pushSettings(uid: Int): JsonObject =
    store.pushSettings[uid] ?: o("dnd" to false, "push_chat" to true, "push_notice" to true, "push_interaction" to true)
