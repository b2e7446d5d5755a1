/*
 * Stand-in backend (see StubServer.kt): the in-memory store. Seeded entities come from
 * stubs/server/seed.json (path override: -Dstub.seed=FILE); everything the app writes lives here
 * until StubServer.reset().
 */
package com.telrelia.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

@Serializable
class User(
    val user_id: Int, var username: String, var realname: String = "", var phone: String = "", var avatar: String? = null,
    var verify_status: Int = 0, var company_id: Int = 0, var wechat_openid: String? = null, var wechat_nickname: String? = null,
    var qq_openid: String? = null, var qq_nickname: String? = null, var updated_at: String = "", var deleted: Boolean = false,
)

@Serializable
class Company(
    val company_id: Int, var company_name: String, var company_type: Int = 1, var province: String? = null,
    var city: String? = null, var district: String? = null, var city_code: Long? = null, var address: String? = null,
    var latitude: Double? = null, var longitude: Double? = null, var cover_url: String? = null, var video_url: String? = null,
    var video_cover_url: String? = null, var desc: String? = null, var daily_recycle_amount: String? = null,
    var supply: String? = null, var purchase: String? = null, var image_urls: List<String> = emptyList(),
    var verify_status: Int = 0, val creator_id: Int = 0, var status: Int = 1, var updated_at: String = "", var deleted: Boolean = false,
)

@Serializable
class Member(val company_id: Int, val user_id: Int, var job_title: Int = 1)

@Serializable
class Info(
    val info_id: Int, val user_id: Int, var company_id: Int = 0, var info_type: Int = 0, var title: String,
    var desc: String? = null, var cover_url: String? = null, var image_urls: List<String> = emptyList(),
    var video_urls: List<String> = emptyList(), var video_cover_urls: List<String> = emptyList(),
    var category_ids: List<Int> = emptyList(), var quantity: Double? = null, var price_min: Double? = null,
    var price_max: Double? = null, var city_codes: List<Long> = emptyList(), var status: Int = 1,
    var reject_reason: String? = null, var views: Int = 0, var created_at: String = "", var updated_at: String = "",
    var deleted: Boolean = false,
)

@Serializable class Category(val id: Int, val pid: Int = 0, val name: String, val priority: Int = 0)
@Serializable class Region(val code: Long, val name: String, val level: Int, val parent: Long = 0)
@Serializable class Option(val id: Int, val name: String)
@Serializable class QuoteGridSeed(val id: String, val name: String, val grid_id: Int)
/** A quote's daily prices, oldest first, the last one being today's. */
@Serializable class Quote(val price_futures_id: Int, val grid: String, val sc: Int, val sc_name: String, val name: String, val dm: String, val history: List<Double>)
@Serializable class Protocol(val protocol_id: Int, val title: String, val content: String)

@Serializable
class Seed(
    val users: List<User>, val companies: List<Company>, val members: List<Member>, val infos: List<Info>,
    val categories: List<Category>, val regions: List<Region>, val quote_grids: List<QuoteGridSeed>, val quotes: List<Quote>,
    val protocols: List<Protocol>, val company_types: List<Option>, val job_titles: List<Option>, val hot_words: List<String>,
    val login_image: String, val config: JsonObject, val settings: JsonObject, val ads: JsonObject, val refund_options: JsonObject,
)

class Sess(val uid: Int, var exp: Long)

class Store(val base: String) {
    val seed: Seed = Json { ignoreUnknownKeys = true }.decodeFromString(Seed.serializer(), seedFile().readText().replace("{base}", base))
    val users = seed.users.associateByTo(LinkedHashMap()) { it.user_id }
    val companies = seed.companies.associateByTo(LinkedHashMap()) { it.company_id }
    val members = seed.members.toMutableList()
    val infos = seed.infos.associateByTo(LinkedHashMap()) { it.info_id }
    val categories = seed.categories
    val regions = seed.regions

    val favorites = mutableListOf<Fav>()
    val history = mutableListOf<Browse>()
    val feedback = LinkedHashMap<Long, JsonObject>()
    val complaints = LinkedHashMap<Long, JsonObject>()
    val events = mutableListOf<JsonObject>()
    val crashes = mutableListOf<JsonObject>()
    val searchCounts = HashMap<String, Int>()
    val phoneVerified = HashMap<Int, Long>()
    val shareLinks = LinkedHashMap<String, JsonObject>()

    val invites = LinkedHashMap<Long, Invite>()
    val conversations = LinkedHashMap<Long, Conversation>()
    val messages = LinkedHashMap<Long, Msg>()
    val sysMessages = LinkedHashMap<Long, SysMsg>()
    val pushSettings = HashMap<Int, JsonObject>()
    val pushTokens = HashMap<Int, String>()
    val orders = LinkedHashMap<Long, Order>()
    val refunds = LinkedHashMap<Long, Refund>()
    val addresses = LinkedHashMap<Long, Address>()
    val payees = HashMap<Pair<Int, String>, String>()
    val funds = LinkedHashMap<Long, Fund>()
    val hub = Hub()

    val media = HashMap<String, Media>()
    val sessions = HashMap<String, Sess>()
    val refreshTokens = HashMap<String, Sess>()
    val idem = HashMap<String, Pair<Int, String>>()
    private val seqs = HashMap<String, Long>()

    /** Ids above every seeded one. */
    fun nextId(kind: String): Long = seqs.merge(kind, 1L, Long::plus)!! + 1000

    // ── time ──
    private var lastVersion = 0L
    fun nowSec() = System.currentTimeMillis() / 1000
    fun now(): String = fmt(nowSec())
    fun fmt(sec: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(pattern).format(Date(sec * 1000))
    /** A timestamp that is strictly later than the previous one, for updated_at values compared by If-Match. */
    fun version(): String {
        lastVersion = maxOf(nowSec(), lastVersion + 1)
        return fmt(lastVersion)
    }

    // ── sessions ──
    fun issue(uid: Int): JsonObject {
        val at = "at_" + UUID.randomUUID().toString().replace("-", "")
        val rt = "rt_" + UUID.randomUUID().toString().replace("-", "")
        sessions[at] = Sess(uid, nowSec() + ACCESS_TTL)
        refreshTokens[rt] = Sess(uid, nowSec() + REFRESH_TTL)
        return o("access_token" to at, "refresh_token" to rt, "expires_in" to ACCESS_TTL, "refresh_expires_in" to REFRESH_TTL, "user_id" to uid)
    }

    fun userFor(token: String?): Int? {
        token ?: return null
        val uid = when {
            token == MOCK_TOKEN -> 1
            token.startsWith("$MOCK_TOKEN#u") -> token.substringAfter("#u").toIntOrNull()
            else -> sessions[token]?.takeIf { it.exp > nowSec() }?.uid
        }
        return uid?.takeIf { users[it]?.deleted == false }
    }

    fun revokeUser(uid: Int) {
        sessions.values.removeIf { it.uid == uid }
        refreshTokens.values.removeIf { it.uid == uid }
        hub.closeUser(uid)
    }

    fun closeHub() = hub.closeAll()

    // ── lookups shared by the areas ──
    fun liveUser(id: Int?): User? = id?.let { users[it] }?.takeUnless { it.deleted }
    fun liveCompany(id: Int?): Company? = id?.let { companies[it] }?.takeUnless { it.deleted }
    fun liveInfo(id: Int?): Info? = id?.let { infos[it] }?.takeUnless { it.deleted }
    fun member(companyId: Int, uid: Int): Member? = members.firstOrNull { it.company_id == companyId && it.user_id == uid }
    fun jobTitleName(id: Int): String = seed.job_titles.firstOrNull { it.id == id }?.name.orEmpty()
    fun companyTypeName(id: Int): String = seed.company_types.firstOrNull { it.id == id }?.name.orEmpty()
    fun categoryName(id: Int): String? = categories.firstOrNull { it.id == id }?.name
    fun regionName(code: Long): String? = regions.firstOrNull { it.code == code }?.name
    /** The region itself and everything below it. */
    fun regionTree(code: Long): Set<Long> {
        val out = mutableSetOf(code)
        var frontier = setOf(code)
        while (frontier.isNotEmpty()) {
            frontier = regions.filter { it.parent in frontier }.map { it.code }.toSet() - out
            out += frontier
        }
        return out
    }
    fun categoryTree(id: Int): Set<Int> = setOf(id) + categories.filter { it.pid == id }.flatMap { categoryTree(it.id) }
    fun isFavor(uid: Int?, type: Int, id: Int): Int = if (uid != null && favorites.any { it.user == uid && it.type == type && it.item == id }) 1 else 0
    fun completedOrders(companyId: Int = 0, userId: Int = 0): Int = orders.values.count {
        it.status == 5 && (companyId > 0 && it.companyId == companyId || userId > 0 && it.sellerId == userId)
    }
    /** Published, live listings, newest first. */
    fun published(): List<Info> = infos.values.filter { !it.deleted && it.status == 1 }.sortedByDescending { it.updated_at + "%08d".format(it.info_id) }

    companion object {
        const val MOCK_TOKEN = "__DEV_MOCK_TOKEN__"
        const val ACCESS_TTL = 7200L
        const val REFRESH_TTL = 30L * 86400
        fun seedFile(): File {
            System.getProperty("stub.seed")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                File(dir, "stubs/server/seed.json").takeIf { it.isFile }?.let { return it }
                dir = dir.parentFile
            }
            return File("/work/main/stubs/server/seed.json")
        }
    }
}

class Fav(val user: Int, val type: Int, val item: Int, val at: String)
class Browse(val user: Int, val type: Int, val item: Int, var at: String, var seq: Long)
