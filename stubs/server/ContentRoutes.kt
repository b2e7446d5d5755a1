/*
 * Stand-in backend (see StubServer.kt): home index, listing feeds and detail, publishing,
 * categories, regions, search and hot words, quotes, app config and settings, share links,
 * behaviour and crash reports.
 */
package com.telrelia.stub

import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToLong

fun Store.indexCompany(c: Company?) = c?.let {
    o("company_id" to it.company_id, "company_name" to it.company_name, "address" to it.address, "cover_url" to it.cover_url, "verify_status" to it.verify_status)
}

fun Store.infoItem(i: Info): JsonObject = o(
    "info_id" to i.info_id, "views" to i.views, "info_type" to i.info_type, "title" to i.title, "updated_at" to i.updated_at,
    "cover_url" to (i.cover_url ?: i.image_urls.firstOrNull()), "video_cover_urls" to i.video_cover_urls.ifEmpty { null },
    "price_max" to i.price_max, "price_min" to i.price_min, "quantity" to i.quantity,
    "company" to indexCompany(liveCompany(i.company_id)),
    "publisher" to users[i.user_id]?.let { o("user_id" to it.user_id, "username" to it.username, "avatar" to it.avatar, "phone" to maskPhone(it.phone)) },
)

fun Store.snapshotItem(i: Info) = o(
    "info_id" to i.info_id, "info_type" to i.info_type, "title" to i.title, "updated_at" to i.updated_at,
    "cover_url" to (i.cover_url ?: i.image_urls.firstOrNull()), "video_cover_urls" to i.video_cover_urls.ifEmpty { null },
    "price_max" to i.price_max, "price_min" to i.price_min,
)

private fun Store.myPublishItem(i: Info) = o(
    "info_id" to i.info_id, "info_type" to i.info_type, "title" to i.title, "cover_url" to (i.cover_url ?: i.image_urls.firstOrNull()),
    "updated_at" to i.updated_at, "reject_reason" to i.reject_reason, "video_cover_urls" to i.video_cover_urls.ifEmpty { null },
    "price_max" to i.price_max, "price_min" to i.price_min, "user_id" to i.user_id, "company_id" to i.company_id, "status" to i.status,
    "user_status" to users[i.user_id]?.verify_status, "company_status" to liveCompany(i.company_id)?.verify_status,
)

/** Published listings filtered by type and category (with its sub-categories); recommend = most viewed first. */
private fun Store.feed(type: Int?, cate: Int?, recommend: Boolean): List<Info> {
    val cats = cate?.takeIf { it > 0 }?.let { categoryTree(it) }
    val l = published().filter { (type == null || it.info_type == type) && (cats == null || it.category_ids.any { c -> c in cats }) }
    return if (recommend) l.sortedByDescending { it.views } else l
}

private fun Call.myListings(owner: Int): List<Info> {
    val status = qi("status")
    val kw = q("keyword")
    val type = qi("info_type") ?: qi("type")
    val cats = qi("category_id")?.takeIf { it > 0 }?.let { store.categoryTree(it) }
    val company = qi("company_id")?.takeIf { it > 0 }
    return store.infos.values.filter {
        it.user_id == owner && !it.deleted && (status == null || it.status == status) && (kw == null || it.title.contains(kw, true)) &&
            (type == null || it.info_type == type) && (cats == null || it.category_ids.any { c -> c in cats }) && (company == null || it.company_id == company)
    }.sortedByDescending { it.updated_at + "%08d".format(it.info_id) }
}

/** Checks a PublishInfoBody and writes it into the listing. */
private fun Call.applyPublish(i: Info) {
    val b = body
    val type = b.int("info_type") ?: fail(400, "请选择信息类型")
    if (type !in 0..1) fail(400, "信息类型错误")
    val title = b.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "请填写标题")
    val cats = b.ints("category_ids").orEmpty()
    if (cats.isEmpty()) fail(400, "请选择分类")
    if (cats.any { store.categoryName(it) == null }) fail(400, "分类不存在")
    val min = b.dbl("price_min"); val max = b.dbl("price_max")
    if (min != null && max != null && min > max) fail(400, "最低价不能高于最高价")
    val company = b.int("company_id")?.takeIf { it > 0 }
    if (company != null && store.member(company, me) == null) throw Fail(400, "企业不存在或您已不在该企业", "invalid_company_id")
    i.info_type = type; i.title = title; i.desc = b.str("desc"); i.category_ids = cats
    i.image_urls = b.strs("image_urls").orEmpty(); i.video_urls = b.strs("video_urls").orEmpty()
    i.video_cover_urls = b.strs("video_cover_urls").orEmpty()
    i.cover_url = b.str("cover_url")?.takeIf { it.isNotBlank() } ?: i.image_urls.firstOrNull() ?: i.video_cover_urls.firstOrNull()
    i.quantity = b.dbl("quantity"); i.price_min = min; i.price_max = max
    i.city_codes = b.longs("city_codes") ?: b.longs("region_ids").orEmpty()
    i.company_id = company ?: store.liveCompany(user.company_id)?.company_id ?: 0
    // No reviewer exists here: a saved listing is published at once.
    i.status = 1; i.reject_reason = null
    i.updated_at = store.version()
}

private fun Store.quoteItem(q: Quote): JsonObject {
    val h = q.history
    val date = fmt(nowSec(), "yyyy-MM-dd")
    return o("price_futures_id" to q.price_futures_id, "sc" to q.sc, "name" to q.name, "created_at" to "$date 09:00:00", "created_date" to date,
        "p" to h.lastOrNull(), "zde" to if (h.size > 1) round2(h.last() - h[h.size - 2]) else null)
}

private fun round2(d: Double) = (d * 100).roundToLong() / 100.0

private fun Call.quotePage(id: String?): JsonObject {
    val grids = store.seed.quote_grids
    val g = grids.firstOrNull { it.id == id } ?: if (id == null) grids.first() else fail(404, "行情分类不存在")
    val (items, next) = slice(store.seed.quotes.filter { it.grid == g.id })
    val groups = items.groupBy { it.sc }.map { (sc, l) -> o("sc_name" to l.first().sc_name, "sc" to sc, "list" to l.map { store.quoteItem(it) }) }
    return o("grids" to grids.map { o("id" to it.id, "name" to it.name, "grid_id" to it.grid_id) }, "id" to g.id, "grid_name" to g.name,
        "groups" to groups, "since_id" to next)
}

fun Router.contentRoutes() {
    get("/index", open = true) {
        val u = store.liveUser(uid)
        o("me" to u?.let { o("user_id" to it.user_id, "avatar" to it.avatar, "username" to it.username, "company_id" to it.company_id) },
            "categories" to store.categories.filter { it.pid == 0 }.sortedBy { it.priority }
                .map { o("id" to it.id, "category_pid" to it.pid, "name" to it.name, "priority" to it.priority) },
            "information" to sincePage(store.feed(qi("info_type"), qi("category_id"), qi("recommend") == 1)) { store.infoItem(it) },
            "ads" to store.seed.ads)
    }
    get("/category", open = true) {
        fun node(c: Category): JsonObject = o("category_id" to c.id, "category_name" to c.name,
            "children" to store.categories.filter { it.pid == c.id }.sortedBy { it.priority }.map { node(it) })
        store.categories.filter { it.pid == 0 }.sortedBy { it.priority }.map { node(it) }
    }
    for ((path, recommend) in listOf("/info/list" to false, "/info/list/recommend" to true)) get(path, open = true) {
        val type = qi("type") ?: qi("info_type") ?: fail(400, "参数错误")
        sincePage(store.feed(type, qi("cate_id") ?: qi("category_id"), recommend)) { store.infoItem(it) }
    }
    get("/info/list/local", open = true) {
        val code = ql("city_code")?.takeIf { it > 0 } ?: q("city_name")?.let { n -> store.regions.firstOrNull { it.name == n || it.name.startsWith(n) }?.code }
        val area = code?.let { store.regionTree(it) }
        val type = qi("type")
        sincePage(store.published().filter {
            (type == null || it.info_type == type) &&
                (area == null || it.city_codes.any { c -> c in area } || store.liveCompany(it.company_id)?.city_code in area)
        }) { store.infoItem(it) }
    }
    get("/info/{id}", open = true) {
        val i = store.liveInfo(pi("id"))?.takeIf { it.status == 1 || it.user_id == uid } ?: fail(404, "信息审核中或未找到")
        i.views++
        val u = store.users.getValue(i.user_id)
        val c = store.liveCompany(i.company_id)
        o("is_favor" to store.isFavor(uid, 0, i.info_id), "info_id" to i.info_id, "info_type" to i.info_type,
            "completed_order_count" to store.completedOrders(companyId = i.company_id, userId = if (c == null) i.user_id else 0),
            "user" to o("user_id" to u.user_id, "username" to u.username, "realname" to u.realname, "phone" to maskPhone(u.phone),
                "avatar" to u.avatar, "verify_status" to u.verify_status, "company_id" to i.company_id,
                "job_title" to store.member(i.company_id, u.user_id)?.job_title),
            "company" to c?.let {
                o("company_id" to it.company_id, "company_name" to it.company_name, "address" to it.address, "cover_url" to it.cover_url,
                    "latitude" to it.latitude, "longitude" to it.longitude, "verify_status" to it.verify_status)
            },
            "title" to i.title, "desc" to i.desc, "cover_url" to (i.cover_url ?: i.image_urls.firstOrNull()), "created_at" to i.created_at,
            "updated_at" to i.updated_at, "image_urls" to i.image_urls, "video_urls" to i.video_urls, "video_cover_urls" to i.video_cover_urls,
            "category_names" to i.category_ids.mapNotNull { store.categoryName(it) }, "category_ids" to i.category_ids,
            "quantity" to i.quantity, "price_max" to i.price_max, "price_min" to i.price_min, "views" to i.views)
    }
    get("/info/phone/{userId}") {
        val u = store.liveUser(pi("userId")) ?: fail(404, "用户不存在")
        o("user_id" to u.user_id, "phone" to u.phone.ifEmpty { null })
    }

    // ── my publishing ──
    get("/user/publish_info/list/my") { sincePage(myListings(me)) { store.myPublishItem(it) } }
    get("/user/publish_info/list/user/{userId}", open = true) {
        val owner = store.liveUser(pi("userId"))?.user_id ?: fail(404, "用户不存在")
        sincePage(myListings(owner).filter { owner == uid || it.status == 1 }) { store.myPublishItem(it) }
    }
    get("/user/publish_info/categories/my") {
        store.infos.values.filter { it.user_id == me && !it.deleted }.flatMap { it.category_ids }.distinct()
            .mapNotNull { id -> store.categoryName(id)?.let { o("category_id" to id, "category_name" to it) } }
    }
    get("/user/publish_info/{id}") {
        val i = store.liveInfo(pi("id"))?.takeIf { it.user_id == me } ?: fail(404, "信息不存在")
        o("info_id" to i.info_id, "info_type" to i.info_type, "company_id" to i.company_id, "title" to i.title, "desc" to i.desc,
            "cover_url" to i.cover_url, "updated_at" to i.updated_at, "image_urls" to i.image_urls, "video_urls" to i.video_urls,
            "video_cover_urls" to i.video_cover_urls, "city_names" to i.city_codes.mapNotNull { store.regionName(it) },
            "category_ids" to i.category_ids, "quantity" to i.quantity, "price_max" to i.price_max, "price_min" to i.price_min,
            "city_codes" to i.city_codes, "status" to i.status)
    }
    post("/user/publish_info") {
        val i = Info(store.nextId("info").toInt(), me, title = "")
        applyPublish(i)
        i.created_at = store.now()
        store.infos[i.info_id] = i
        o("info_id" to i.info_id, "status" to i.status)
    }
    put("/user/publish_info/{id}") {
        val i = store.liveInfo(pi("id"))?.takeIf { it.user_id == me } ?: fail(404, "信息不存在")
        val ifMatch = header("If-Match")?.trim()?.trim('"')?.takeIf { it.isNotEmpty() }
        if (ifMatch != null && ifMatch != i.updated_at) throw Fail(409, "信息已被修改，请刷新后重试", "entity_changed")
        applyPublish(i)
        o("info_id" to i.info_id, "updated_at" to i.updated_at)
    }
    delete("/user/publish_info/{id}") {
        val i = store.liveInfo(pi("id"))?.takeIf { it.user_id == me } ?: fail(404, "信息不存在")
        i.deleted = true
        o("info_id" to i.info_id)
    }

    // ── regions, search, quotes ──
    get("/region", open = true) {
        val code = ql("code")?.takeIf { it > 0 }
        store.regions.filter { if (code == null) it.level == 1 else it.parent == code }.map { o("code" to it.code, "name" to it.name, "level" to it.level) }
    }
    get("/region/search", open = true) {
        val name = q("name") ?: fail(400, "请输入地区名称")
        store.regions.filter { it.name.contains(name) }.take(50).map { o("code" to it.code, "name" to it.name, "level" to it.level) }
    }
    get("/search/hot_search", open = true) {
        val counts = store.searchCounts
        (store.seed.hot_words + counts.keys).distinct().sortedByDescending { counts[it] ?: 0 }.take(10)
    }
    get("/search", open = true) {
        val kw = q("q") ?: fail(400, "请输入搜索内容")
        store.searchCounts.merge(kw, 1, Int::plus)
        val type = qi("type")?.takeIf { it in 1..3 }
        val area = ql("city_code")?.takeIf { it > 0 }?.let { store.regionTree(it) }
        val out = LinkedHashMap<String, Any?>()
        if (type == null || type == 1) out["information"] = sincePage(store.published().filter { i ->
            (i.title.contains(kw, true) || i.desc.orEmpty().contains(kw, true) || i.category_ids.any { store.categoryName(it)?.contains(kw) == true }) &&
                (area == null || i.city_codes.any { it in area } || store.liveCompany(i.company_id)?.city_code in area)
        }) { store.infoItem(it) }
        if (type == null || type == 2) out["company"] = sincePage(store.companies.values.filter { c ->
            !c.deleted && c.status == 1 && listOf(c.company_name, c.address, c.supply, c.purchase).any { it?.contains(kw, true) == true } &&
                (area == null || c.city_code in area)
        }) { store.companyListItem(it, uid) }
        if (type == null || type == 3) out["price_futures"] = sincePage(store.seed.quotes.filter { it.name.contains(kw, true) || it.dm.contains(kw, true) }) { store.quoteItem(it) }
        out
    }
    get("/quote/index", open = true) { quotePage(q("id")) }
    get("/quote/list", open = true) { quotePage(q("id") ?: fail(400, "参数错误")) }
    get("/quote/history", open = true) {
        val quote = store.seed.quotes.firstOrNull { it.price_futures_id == qi("price_futures_id") } ?: fail(404, "行情不存在")
        val months = (qi("months") ?: 1).coerceIn(1, 12)
        val h = quote.history
        val from = (h.size - months * 30).coerceAtLeast(0)
        val items = (from until h.size).map { k ->
            val prev = h.getOrNull(k - 1)
            o("created_at" to store.fmt(store.nowSec() - (h.size - 1 - k) * 86400L, "yyyy-MM-dd"), "p" to h[k],
                "zde" to prev?.let { round2(h[k] - it) }, "zdf" to prev?.let { round2((h[k] - it) / it * 100) })
        }
        val window = h.subList(from, h.size)
        o("price_futures_id" to quote.price_futures_id, "dm" to quote.dm, "name" to quote.name, "months" to months,
            "p_high" to window.maxOrNull(), "p_low" to window.minOrNull(), "p_avg" to window.takeIf { it.isNotEmpty() }?.average()?.let(::round2),
            "items" to items)
    }

    // ── config, settings, share, reports ──
    get("/config", open = true) { store.seed.config }
    get("/setting", open = true) {
        when (val key = q("key") ?: fail(400, "参数错误")) {
            "verify_status" -> o("user_status" to user.verify_status, "company_status" to (store.liveCompany(user.company_id)?.verify_status ?: -1))
            else -> store.seed.settings[key] ?: ""
        }
    }
    get("/share/urllink", open = true) {
        val page = q("page") ?: fail(400, "参数错误")
        val id = store.nextId("share").toString(36)
        store.shareLinks[id] = o("page" to page, "query" to q("query").orEmpty(), "user_id" to uid)
        o("url_link" to "$base/share/l/$id")
    }
    get("/share/l/{id}", open = true) { store.shareLinks[params.getValue("id")] ?: fail(404, "链接已失效") }
    get("/share/wxacode", open = true) {
        val page = q("page") ?: fail(400, "参数错误")
        okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "image/png")
            .setBody(okio.Buffer().write(picture("$page?${q("scene").orEmpty()}", 280)))
    }
    post("/behavior", open = true) {
        val events = body["events"] as? kotlinx.serialization.json.JsonArray ?: fail(400, "参数错误")
        if (events.size > 50) fail(400, "单次最多上报50条")
        val ok = events.mapNotNull { it as? JsonObject }.filter { it.str("event")?.isNotBlank() == true }
        ok.forEach { store.events += it + o("user_id" to uid) }
        while (store.events.size > 1000) store.events.removeAt(0)
        o("accepted" to ok.size)
    }
    post("/client/crash", open = true) {
        val report = body.str("report")?.takeIf { it.isNotBlank() } ?: fail(400, "参数错误")
        store.crashes += o("report" to report, "crash_ts" to (body.long("crash_ts") ?: 0), "device_id" to body.str("device_id"),
            "thread" to body.str("thread"), "user_id" to uid)
        o("crash_id" to store.crashes.size)
    }
}
