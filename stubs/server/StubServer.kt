/*
 * Stand-in for the app's backend (the real one can't be had): a small in-memory server on
 * OkHttp's MockWebServer that answers the app's REST calls (shared/notes/api.md), serves uploaded
 * media and the SignalR chat hub. Replies are computed from the request and the store; the store
 * starts from stubs/server/seed.json ("{base}" in it becomes the server's base URL).
 *
 * Entry API (tests and the start command):
 *   StubServer.start(baseUrl = default)  idempotent; binds 127.0.0.1 on the port of baseUrl
 *       (default: -Dapi.base.url, else env API_BASE_URL, else http://127.0.0.1:8080); returns the base URL.
 *   StubServer.reset()                   reseeds the in-memory store (call between tests).
 *   StubServer.expireAccessTokens()      makes every issued access token stale (401, then refresh works).
 *   StubServer.stop()                    shuts the server down.
 *   main()                               starts it and blocks (run with the test class path).
 * The joint-debug SMS code is 123456. Tokens "__DEV_MOCK_TOKEN__" / "__DEV_MOCK_TOKEN__#u<id>" stand
 * for user 1 / user <id>.
 *
 * Shape: envelope {"status":200,"message":"ok","data":…}; business errors are HTTP 4xx with the same
 * status and data.error; no or bad bearer token on a route that needs a user = HTTP 401
 * {status:401,message:"未登录"} (public routes treat a bad token as no token). Writes that
 * carry Idempotency-Key are answered from a cache on retry (user, method, path, key).
 */
package com.telrelia.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import javax.imageio.ImageIO

object StubServer {
    private const val SHARED_KEY = "com.telrelia.stub.running"
    private var server: MockWebServer? = null
    lateinit var store: Store
        private set
    private val router = Router().apply { mediaRoutes(); accountRoutes(); contentRoutes(); companyRoutes(); tradeRoutes(); chatRoutes() }

    fun defaultBaseUrl(): String =
        (System.getProperty("api.base.url") ?: System.getenv("API_BASE_URL") ?: "http://127.0.0.1:8080").trimEnd('/')

    @Synchronized
    fun start(baseUrl: String = defaultBaseUrl()): String {
        val base = baseUrl.trim().trimEnd('/')
        server?.let { return store.base }
        // A server started by another class loader (Robolectric sandboxes) in this JVM: reuse it.
        @Suppress("UNCHECKED_CAST")
        (System.getProperties()[SHARED_KEY] as? Array<Any>)?.let { if (it[0] == base) return base }
        store = Store(base)
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), base.toHttpUrl().port)
        server = s
        System.getProperties()[SHARED_KEY] = arrayOf<Any>(base, Runnable { reset() }, Runnable { expireAccessTokens() }, Runnable { stop() })
        return base
    }

    @Synchronized
    fun reset() {
        if (server == null) return shared(1)
        synchronized(store) { store.closeHub(); store = Store(store.base) }
    }

    @Synchronized
    fun expireAccessTokens() {
        if (server == null) return shared(2)
        synchronized(store) { store.sessions.values.forEach { it.exp = 0 } }
    }

    @Synchronized
    fun stop() {
        val s = server ?: return shared(3)
        store.closeHub()
        server = null
        System.getProperties().remove(SHARED_KEY)
        runCatching { s.shutdown() }
    }

    private fun shared(i: Int) {
        @Suppress("UNCHECKED_CAST")
        ((System.getProperties()[SHARED_KEY] as? Array<Any>)?.get(i) as? Runnable)?.run()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val base = start(args.firstOrNull() ?: defaultBaseUrl())
        println("stub server on $base")
        Thread.currentThread().join()
    }

    private fun handle(rec: RecordedRequest): MockResponse {
        // MockWebServer keeps every request (uploads included) for takeRequest(); nothing here reads them.
        server?.let { s -> while (s.takeRequest(0, java.util.concurrent.TimeUnit.MILLISECONDS) != null) Unit }
        val st = store
        return synchronized(st) {
            val c = Call(rec, st)
            try {
                dispatch(c)
            } catch (f: Fail) {
                fail(f)
            } catch (e: Exception) {
                e.printStackTrace()
                envelope(500, "服务器错误", null)
            }
        }
    }

    private fun dispatch(c: Call): MockResponse {
        val (route, params) = router.find(c.method, c.segs) ?: throw Fail(404, "接口不存在")
        c.params = params
        c.uid = c.store.userFor(c.token)
        if (c.uid == null && !route.open) throw Fail(401, "未登录")
        val ik = c.header("Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() && c.method != "GET" }
        val cacheKey = ik?.let { "${c.uid}|${c.method}|${c.rec.requestUrl!!.encodedPath}|$it" }
        cacheKey?.let { c.store.idem[it] }?.let { (code, body) -> return raw(code, body) }
        val (code, text) = try {
            when (val r = route.h(c)) {
                is MockResponse -> return r
                else -> 200 to envelopeText(200, "ok", j(r.takeUnless { it == Unit } ?: JsonObject(emptyMap())))
            }
        } catch (f: Fail) {
            if (f.http == 401 || cacheKey == null) throw f
            f.http to failText(f)
        }
        if (cacheKey != null) c.store.idem[cacheKey] = code to text
        return raw(code, text)
    }

    private fun fail(f: Fail): MockResponse = raw(f.http, failText(f))

    private fun failText(f: Fail): String {
        val data = if (f.code == null && f.extra == null) null
        else JsonObject(buildMap { f.code?.let { put("error", JsonPrimitive(it)) }; f.extra?.let { putAll(it) } })
        return envelopeText(f.http, f.message ?: "请求失败", data)
    }

    fun envelope(status: Int, message: String, data: JsonElement?): MockResponse = raw(status, envelopeText(status, message, data))

    private fun envelopeText(status: Int, message: String, data: JsonElement?): String = JsonObject(buildMap {
        put("status", JsonPrimitive(status)); put("message", JsonPrimitive(message))
        if (data != null) put("data", data)
    }).toString()

    private fun raw(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
}

/** A business error: HTTP status (= envelope status), Chinese message, optional data.error code. */
class Fail(val http: Int, message: String, val code: String? = null, val extra: JsonObject? = null) : RuntimeException(message)

fun fail(http: Int, message: String, code: String? = null): Nothing = throw Fail(http, message, code)

class Route(val method: String, pattern: String, val open: Boolean, val h: Call.() -> Any?) {
    val parts = pattern.trim('/').split('/')
    val literals = parts.count { !it.startsWith("{") }
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != parts.size) return null
        val m = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) m[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return m
    }
}

class Router {
    private val routes = mutableListOf<Route>()
    fun get(p: String, open: Boolean = false, h: Call.() -> Any?) { routes += Route("GET", p, open, h) }
    fun post(p: String, open: Boolean = false, h: Call.() -> Any?) { routes += Route("POST", p, open, h) }
    fun put(p: String, open: Boolean = false, h: Call.() -> Any?) { routes += Route("PUT", p, open, h) }
    fun delete(p: String, open: Boolean = false, h: Call.() -> Any?) { routes += Route("DELETE", p, open, h) }
    /** The match with most literal segments wins, so /company/mine beats /company/{id}. */
    fun find(method: String, segs: List<String>): Pair<Route, Map<String, String>>? =
        routes.filter { it.method == method }.mapNotNull { r -> r.match(segs)?.let { r to it } }.maxByOrNull { it.first.literals }
}

/** One request: query, path params, JSON body, caller. */
class Call(val rec: RecordedRequest, val store: Store) {
    val method: String = rec.method ?: "GET"
    val segs: List<String> = rec.requestUrl!!.pathSegments.filter { it.isNotEmpty() }
    var params: Map<String, String> = emptyMap()
    var uid: Int? = null
    val token: String? = header("Authorization")?.trim()?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
        ?: rec.requestUrl!!.queryParameter("access_token")?.takeIf { it.isNotEmpty() }
    val bytes: ByteArray by lazy { rec.body.clone().readByteArray() }
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
    }
    val me: Int get() = uid ?: throw Fail(401, "未登录")
    val user: User get() = store.users[me] ?: throw Fail(401, "未登录")
    val base get() = store.base

    fun header(name: String): String? = rec.getHeader(name)
    fun q(name: String): String? = rec.requestUrl!!.queryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
    fun qi(name: String): Int? = q(name)?.toDoubleOrNull()?.toInt()
    fun ql(name: String): Long? = q(name)?.toDoubleOrNull()?.toLong()
    fun pi(name: String): Int = params[name]?.toIntOrNull() ?: fail(404, "未找到")
    fun pl(name: String): Long = params[name]?.toLongOrNull() ?: fail(404, "未找到")

    /** since_id paging: the cursor is the offset of the next page; "0"/absent = first page, "-1" = end. */
    fun <T> slice(list: List<T>, size: Int = 20): Pair<List<T>, String> {
        val off = q("since_id")?.toIntOrNull() ?: 0
        if (off < 0) return emptyList<T>() to "-1"
        return list.drop(off).take(size) to if (off + size < list.size) "${off + size}" else "-1"
    }

    fun <T> sincePage(list: List<T>, size: Int = 20, f: (T) -> Any?): JsonObject =
        slice(list, size).let { (items, next) -> o("items" to items.map(f), "since_id" to next) }

    /** before_id paging: newest first, items with id < before_id, has_more when more remain. */
    fun <T> beforePage(list: List<T>, defSize: Int, id: (T) -> Long, f: (T) -> Any?): JsonObject {
        val before = ql("before_id")?.takeIf { it > 0 }
        val size = (qi("page_size") ?: defSize).coerceIn(1, 100)
        val rest = list.sortedByDescending(id).filter { before == null || id(it) < before }
        return o("list" to rest.take(size).map(f), "has_more" to (rest.size > size))
    }
}

// ── JSON helpers ──

fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

/** A JSON object of the non-null pairs. */
fun o(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })

operator fun JsonObject.plus(other: JsonObject) = JsonObject(LinkedHashMap(this).apply { putAll(other) })

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
fun JsonObject.int(k: String): Int? = str(k)?.trim()?.toDoubleOrNull()?.toInt()
fun JsonObject.long(k: String): Long? = str(k)?.trim()?.toDoubleOrNull()?.toLong()
fun JsonObject.dbl(k: String): Double? = str(k)?.trim()?.toDoubleOrNull()
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.toDoubleOrNull()?.let { n -> n != 0.0 } }
fun JsonObject.has(k: String): Boolean = this[k] != null && this[k] != JsonNull
fun JsonObject.strs(k: String): List<String>? = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() } }
fun JsonObject.ints(k: String): List<Int>? = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt() }
fun JsonObject.longs(k: String): List<Long>? = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toLong() }
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

fun maskPhone(p: String?): String? = p?.takeIf { it.length >= 7 }?.let { it.take(3) + "****" + it.takeLast(4) }

// ── Media: upload (multipart "file"), delete, serve; seeded pictures are drawn on demand ──

class Media(val bytes: ByteArray, val type: String, val owner: Int)

fun Router.mediaRoutes() {
    post("/upload/media") {
        val boundary = header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "请选择文件")
        var file: Pair<String, ByteArray>? = null
        var name = ""
        MultipartReader(Buffer().write(bytes), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                if (!cd.contains("name=\"file\"")) continue
                name = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1).orEmpty()
                file = (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
            }
        }
        val (fullType, data) = file ?: fail(400, "请选择文件")
        val type = fullType.substringBefore(';').trim().lowercase()
        if (data.isEmpty()) fail(400, "文件为空")
        val ext = when {
            type == "image/jpeg" -> "jpg"
            type.startsWith("image/") -> type.substringAfter('/')
            type.startsWith("video/") -> name.substringAfterLast('.', "").ifBlank { "mp4" }
            else -> fail(400, "不支持的文件类型")
        }
        val id = store.nextId("media")
        val key = "u${me}_$id.$ext"
        store.media[key] = Media(data, type, me)
        val url = "$base/media/$key"
        if (!type.startsWith("video/")) return@post o("url" to url, "url_medium" to url)
        // No decoder here: the poster frame is a drawn picture stored beside the video.
        val cover = "u${me}_${id}_cover.png"
        store.media[cover] = Media(picture(key), "image/png", me)
        o("url" to url, "cover_url" to "$base/media/$cover")
    }
    delete("/upload/media") {
        val prefix = "$base/media/"
        var removed = 0
        body.strs("urls").orEmpty().filter { it.startsWith(prefix) }.forEach { url ->
            val key = url.removePrefix(prefix)
            if (store.media[key]?.owner == me) { store.media.remove(key); store.media.remove(key.substringBeforeLast('.') + "_cover.png"); removed++ }
        }
        o("deleted" to removed)
    }
    get("/media/{name}", open = true) { serveMedia(params.getValue("name"), null) }
    get("/media/seed/{name}", open = true) { serveMedia(params.getValue("name"), "seed") }
}

private fun Call.serveMedia(name: String, dir: String?): MockResponse {
    val m = if (dir == null) store.media[name] else Media(picture(name), "image/png", 0)
    m ?: return MockResponse().setResponseCode(404)
    return MockResponse().setHeader("Content-Type", m.type).setBody(Buffer().write(m.bytes))
}

/** A small PNG whose colours come from the text (seeded pictures, video posters, mini-program codes). */
fun picture(text: String, size: Int = 96): ByteArray {
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    val h = text.hashCode()
    val g = img.createGraphics()
    g.color = Color(h and 0xFFFFFF); g.fillRect(0, 0, size, size)
    g.color = Color(h.inv() and 0xFFFFFF)
    for (i in 0 until 8) for (k in 0 until 8) if ((h ushr ((i * 8 + k) % 31)) and 1 == 1 && (i + k) % 2 == 0) g.fillRect(i * size / 8, k * size / 8, size / 8, size / 8)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
