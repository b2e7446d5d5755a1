/*
 * Stand-in backend (see StubServer.kt): sign-in and accounts (SMS code 123456, carrier one-click,
 * WeChat/QQ by code/openid, several accounts per phone, refresh, logout, delete, phone change),
 * profiles, user search, browse history, favorites, feedback and complaints.
 */
package com.telrelia.stub

import kotlinx.serialization.json.JsonObject

/**
 * No SMS goes out here: /sms/send only answers with the masked number and a 300-second expiry.
 * Every login, account-creation and phone-verify route then accepts this one fixed code for any
 * phone, where a real SMS flow delivers a random code to the handset.
 */
const val SMS_CODE = "123456"
private const val MAX_PHONE_ACCOUNTS = 5
private val PHONE = Regex("^1\\d{10}$")

private fun checkPhone(phone: String?): String = phone?.trim()?.takeIf { PHONE.matches(it) } ?: fail(400, "请输入正确的手机号")
private fun checkCode(code: String?) { if (code?.trim() != SMS_CODE) fail(400, "验证码错误") }

fun Store.newUser(phone: String = "", name: String? = null): User {
    val id = nextId("user").toInt()
    return User(id, name?.trim()?.takeIf { it.isNotEmpty() } ?: "用户${phone.takeLast(4).ifEmpty { "$id" }}", phone = phone, updated_at = version())
        .also { users[id] = it }
}

fun phoneAccount(u: User) = o("user_id" to u.user_id, "username" to u.username, "realname" to u.realname, "avatar" to u.avatar, "status" to 1)

private fun Call.loginByPhone(phone: String, userId: Int?): JsonObject {
    val accounts = store.users.values.filter { !it.deleted && it.phone == phone }
    val u = when {
        userId != null && userId > 0 -> accounts.firstOrNull { it.user_id == userId } ?: fail(400, "该账号不属于此手机号")
        accounts.isEmpty() -> store.newUser(phone)
        accounts.size == 1 -> accounts[0]
        else -> return o("need_select_account" to 1, "accounts" to accounts.map(::phoneAccount))
    }
    return store.issue(u.user_id)
}

fun Store.profileJson(u: User): JsonObject = o(
    "user_id" to u.user_id, "username" to u.username, "realname" to u.realname, "phone" to u.phone.ifEmpty { null },
    "avatar" to u.avatar, "verify_status" to u.verify_status, "company_id" to u.company_id,
    "job_title" to (member(u.company_id, u.user_id)?.job_title ?: 1),
    "wechat_bound" to if (u.wechat_openid != null) 1 else 0, "wechat_nickname" to u.wechat_nickname,
    "qq_bound" to if (u.qq_openid != null) 1 else 0, "qq_nickname" to u.qq_nickname,
    "has_wechat" to (u.wechat_openid != null), "has_qq" to (u.qq_openid != null),
)

/** The profile page's version: the later of the user's and their default company's updated_at. */
private fun Store.profileVersion(u: User): String? = liveCompany(u.company_id)?.let { maxOf(it.updated_at, u.updated_at) }

private fun Call.social(kind: String, openid: String?, bind: Boolean): Any {
    val u = user
    if (!bind) {
        if ((if (kind == "wechat") u.wechat_openid else u.qq_openid) == null) fail(400, "未绑定")
        if (u.phone.isEmpty()) fail(400, "请先绑定手机号")
        if (kind == "wechat") { u.wechat_openid = null; u.wechat_nickname = null } else { u.qq_openid = null; u.qq_nickname = null }
    } else {
        val other = store.users.values.firstOrNull { !it.deleted && (if (kind == "wechat") it.wechat_openid else it.qq_openid) == openid }
        if (other != null && other.user_id != me) fail(409, "该账号已绑定其他用户")
        if (kind == "wechat") { u.wechat_openid = openid; u.wechat_nickname = "微信用户" } else { u.qq_openid = openid; u.qq_nickname = "QQ用户" }
    }
    u.updated_at = store.version()
    return o("bound" to if (bind) 1 else 0)
}

private fun Call.socialLogin(kind: String, openid: String): JsonObject {
    val u = store.users.values.firstOrNull { !it.deleted && (if (kind == "wechat") it.wechat_openid else it.qq_openid) == openid }
        ?: store.newUser(name = if (kind == "wechat") "微信用户" else "QQ用户").apply {
            if (kind == "wechat") { wechat_openid = openid; wechat_nickname = username } else { qq_openid = openid; qq_nickname = username }
        }
    return store.issue(u.user_id)
}

fun Router.accountRoutes() {
    // ── sign-in ──
    post("/sms/send", open = true) {
        val phone = checkPhone(body.str("phone"))
        val type = body.str("type") ?: "login"
        if (type == "unbind_phone" && phone != user.phone) fail(400, "请使用当前绑定的手机号")
        o("phone" to maskPhone(phone), "type" to type, "expire_in" to 300)
    }
    post("/auth/sms/login", open = true) {
        val phone = checkPhone(body.str("phone"))
        checkCode(body.str("code"))
        loginByPhone(phone, body.int("user_id"))
    }
    post("/auth/phone/one_click", open = true) {
        // No carrier service here: the token must carry the number it vouches for.
        val token = body.str("access_token").orEmpty()
        val phone = Regex("1[3-9]\\d{9}").find(token)?.value ?: fail(400, "本机号码认证失败，请使用验证码登录")
        loginByPhone(phone, body.int("user_id"))
    }
    get("/auth/phone_accounts", open = true) {
        val phone = checkPhone(q("phone"))
        q("code")?.let(::checkCode)
        val items = store.users.values.filter { !it.deleted && it.phone == phone }
        o("items" to items.map(::phoneAccount), "has_more" to if (items.size < MAX_PHONE_ACCOUNTS) 1 else 0)
    }
    post("/auth/phone_accounts/create", open = true) {
        val phone = checkPhone(body.str("phone"))
        checkCode(body.str("code"))
        if (store.users.values.count { !it.deleted && it.phone == phone } >= MAX_PHONE_ACCOUNTS) fail(409, "该手机号下账号已达上限")
        store.issue(store.newUser(phone, body.str("username")).user_id)
    }
    get("/auth/phone_accounts/mine") {
        val phone = user.phone
        val items = if (phone.isEmpty()) listOf(user) else store.users.values.filter { !it.deleted && it.phone == phone }
        o("items" to items.map(::phoneAccount), "has_more" to if (phone.isNotEmpty() && items.size < MAX_PHONE_ACCOUNTS) 1 else 0)
    }
    post("/auth/wechat_open/login", open = true) {
        // The account key is wx_ plus the authorization code itself, so the same code signs in the
        // same account every time it is sent. The WeChat open platform instead trades a one-time
        // code for the user's openid.
        socialLogin("wechat", "wx_" + (body.str("code")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "微信授权失败")))
    }
    post("/auth/wechat/bind") { social("wechat", "wx_" + (body.str("code")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "微信授权失败")), true) }
    post("/auth/wechat/unbind") { social("wechat", null, false) }
    post("/auth/qq/login", open = true) {
        if (body.str("access_token").isNullOrBlank()) fail(400, "QQ授权失败")
        socialLogin("qq", body.str("openid")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "QQ授权失败"))
    }
    post("/auth/qq/bind") {
        if (body.str("access_token").isNullOrBlank()) fail(400, "QQ授权失败")
        social("qq", body.str("openid")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "QQ授权失败"), true)
    }
    post("/auth/qq/unbind") { social("qq", null, false) }
    post("/auth/token/refresh", open = true) {
        val rt = body.str("refresh_token").orEmpty()
        val s = store.refreshTokens[rt]?.takeIf { it.exp > store.nowSec() && store.liveUser(it.uid) != null } ?: fail(401, "登录已过期，请重新登录")
        store.refreshTokens.remove(rt)
        store.issue(s.uid)
    }
    post("/auth/logout", open = true) {
        body.str("refresh_token")?.let { store.refreshTokens.remove(it) }
        token?.let { store.sessions.remove(it) }
        o("logout" to 1)
    }
    post("/auth/phone/verify") {
        checkCode(body.str("code"))
        val u = user
        when (body.str("type")) {
            "unbind_phone" -> store.phoneVerified[me] = store.nowSec()
            "bind_phone" -> {
                val phone = checkPhone(body.str("phone"))
                if (u.phone.isNotEmpty() && (store.phoneVerified[me] ?: 0) < store.nowSec() - 600) fail(400, "请先验证原手机号")
                if (phone == u.phone) fail(400, "新手机号与原手机号相同")
                u.phone = phone; u.updated_at = store.version()
                store.phoneVerified.remove(me)
            }
            else -> fail(400, "参数错误")
        }
        o("phone" to maskPhone(u.phone))
    }
    get("/auth/page_assets", open = true) {
        o("login_image" to store.seed.login_image, "protocols" to store.seed.protocols.map { o("protocol_id" to it.protocol_id, "title" to it.title) })
    }
    get("/auth/protocol/{id}", open = true) {
        val p = store.seed.protocols.firstOrNull { it.protocol_id == pi("id") } ?: fail(404, "协议不存在")
        o("protocol_id" to p.protocol_id, "title" to p.title, "content" to p.content)
    }

    // ── own profile and account ──
    get("/user/Profile") { store.profileJson(user) }
    get("/user/Profile_company") {
        val u = user
        val opts = { l: List<Option> -> l.map { o("id" to it.id, "name" to it.name) } }
        o("job_title_options" to opts(store.seed.job_titles), "company_type_options" to opts(store.seed.company_types),
            "profile" to store.profileJson(u),
            "company" to store.liveCompany(u.company_id)?.let { store.userCompanyData(it) + o("updated_at" to store.profileVersion(u)) })
    }
    put("/user/Profile/edit") {
        val u = user
        val ifMatch = header("If-Match")?.trim()?.trim('"')?.takeIf { it.isNotEmpty() }
        if (ifMatch != null && ifMatch != store.profileVersion(u)) throw Fail(409, "资料已被修改，请刷新后重试", "entity_changed")
        body.str("username")?.let { if (it.isBlank()) fail(400, "昵称不能为空"); u.username = it.trim() }
        (body.str("realname") ?: body.str("real_name"))?.let { u.realname = it.trim() }
        body.str("avatar")?.let { u.avatar = it.trim().ifEmpty { null } }
        u.updated_at = store.version()
        o("user_id" to u.user_id, "updated_at" to store.profileVersion(u))
    }
    delete("/user/account") {
        val counts = store.orderCounts(me)
        val open = store.orders.values.count { (it.buyerId == me || it.sellerId == me) && it.status in OPEN_ORDER_STATUSES }
        if (open > 0) throw Fail(409, "您还有${open}笔未完成的订单，暂不能注销", "open_orders", o("open_order_count" to open, "counts" to counts))
        user.deleted = true
        store.infos.values.filter { it.user_id == me }.forEach { it.deleted = true }
        store.revokeUser(me)
        o("user_id" to me)
    }

    // ── public profiles ──
    get("/profile/{userId}", open = true) {
        val u = store.liveUser(pi("userId")) ?: fail(404, "用户不存在")
        val page = sincePage(store.published().filter { it.user_id == u.user_id }) { store.infoItem(it) }
        o("profile" to store.userProfileData(u), "is_favor" to store.isFavor(uid, 2, u.user_id), "items" to page["items"], "sinceId" to page["since_id"])
    }
    get("/profile/{userId}/snapshot", open = true) {
        val u = store.liveUser(pi("userId")) ?: fail(404, "用户不存在")
        o("user_id" to u.user_id, "username" to u.username, "avatar" to u.avatar, "is_favor" to store.isFavor(uid, 2, u.user_id),
            "items" to store.published().filter { it.user_id == u.user_id }.take(3).map { store.snapshotItem(it) })
    }
    get("/profile/{userId}/infos", open = true) {
        val id = store.liveUser(pi("userId"))?.user_id ?: fail(404, "用户不存在")
        val type = qi("type")
        sincePage(store.published().filter { it.user_id == id && (type == null || it.info_type == type) }) { store.infoItem(it) }
    }
    get("/user/search") {
        val kw = q("keyword")
        val peers = store.conversations.values.filter { me in it.members() }.map { it.peerOf(me) }.toSet()
        val found = store.users.values.filter { !it.deleted && it.user_id != me }.filter {
            if (kw == null) it.user_id in peers
            else it.username.contains(kw, true) || it.realname.contains(kw, true) || (kw.length >= 4 && it.phone.contains(kw))
        }
        found.sortedByDescending { it.user_id in peers }.take(50).map {
            o("user_id" to it.user_id, "username" to it.username, "phone_display" to maskPhone(it.phone), "avatar" to it.avatar, "recent_chat" to (it.user_id in peers))
        }
    }

    // ── browse history ──
    post("/user/BrowseHistory") {
        val type = body.int("browse_type") ?: 0
        val item = body.int("item_id") ?: body.int("info_id") ?: fail(400, "参数错误")
        val exists = when (type) { 0 -> store.liveInfo(item); 1 -> store.liveCompany(item); 2 -> store.liveUser(item); else -> null }
        exists ?: fail(404, "内容不存在")
        val seq = store.nextId("browse")
        store.history.firstOrNull { it.user == me && it.type == type && it.item == item }?.apply { at = store.now(); this.seq = seq }
            ?: store.history.add(Browse(me, type, item, store.now(), seq))
        o("item_id" to item)
    }
    get("/user/BrowseHistory/list") {
        val type = qi("browse_type") ?: 0
        val infoType = qi("info_type")
        val rows = store.history.filter { it.user == me && it.type == type }.sortedByDescending { it.seq }
            .filter { infoType == null || type != 0 || store.infos[it.item]?.info_type == infoType }
        sincePage(rows) { store.browseItem(it) }
    }
    delete("/user/BrowseHistory") {
        val type = qi("browse_type") ?: fail(400, "参数错误")
        o("deleted" to store.history.count { it.user == me && it.type == type }.also { store.history.removeIf { h -> h.user == me && h.type == type } })
    }

    // ── favorites ──
    post("/user/Favorite") {
        val (type, id) = favTarget()
        if (store.isFavor(me, type, id) == 0) store.favorites.add(Fav(me, type, id, store.now()))
        o("is_favor" to 1)
    }
    delete("/user/Favorite") {
        val (type, id) = favTarget(mustExist = false)
        store.favorites.removeIf { it.user == me && it.type == type && it.item == id }
        o("is_favor" to 0)
    }
    delete("/user/Favorite/batch") {
        val type = body.int("favorite_type") ?: fail(400, "参数错误")
        val ids = body.ints("item_ids").orEmpty().toSet()
        if (ids.isEmpty()) fail(400, "请选择要删除的收藏")
        val n = store.favorites.count { it.user == me && it.type == type && it.item in ids }
        store.favorites.removeIf { it.user == me && it.type == type && it.item in ids }
        o("deleted" to n)
    }
    get("/user/Favorite/list") {
        val type = qi("favorite_type") ?: fail(400, "参数错误")
        val kw = q("keyword")
        val rows = store.favorites.filter { it.user == me && it.type == type }.reversed().mapNotNull { f ->
            val item = when (type) {
                0 -> store.liveInfo(f.item)?.let { store.infoItem(it) + o("favor_created_at" to f.at) }
                1 -> store.liveCompany(f.item)?.let {
                    o("company_id" to it.company_id, "company_name" to it.company_name, "cover_url" to it.cover_url,
                        "address" to it.address, "verify_status" to it.verify_status, "favor_created_at" to f.at)
                }
                else -> store.liveUser(f.item)?.let {
                    o("user_id" to it.user_id, "username" to it.username, "avatar" to it.avatar, "phone" to maskPhone(it.phone),
                        "job_title" to store.member(it.company_id, it.user_id)?.job_title, "favor_created_at" to f.at)
                }
            }
            item?.takeIf { kw == null || listOf("title", "company_name", "username").any { k -> it.str(k)?.contains(kw, true) == true } }
        }
        sincePage(rows) { it }
    }

    // ── feedback, complaints ──
    post("/user/feedback") {
        val content = body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "请填写反馈内容")
        val id = store.nextId("feedback")
        val now = store.now()
        store.feedback[id] = o("feedback_id" to id, "user_id" to me, "content" to content, "contact" to body.str("contact"),
            "images" to body.strs("images").orEmpty(), "status" to 0, "created_at" to now, "updated_at" to now,
            "client_from" to q("from"), "client_version" to q("version"))
        o("feedback_id" to id)
    }
    get("/user/feedback") {
        val page = (qi("page") ?: 1).coerceAtLeast(1)
        val size = (qi("page_size") ?: 20).coerceIn(1, 100)
        val mine = store.feedback.values.filter { it.int("user_id") == me }.reversed()
        o("page" to page, "size" to size, "total" to mine.size, "items" to mine.drop((page - 1) * size).take(size))
    }
    get("/user/feedback/{id}") {
        store.feedback[pl("id")]?.takeIf { it.int("user_id") == me } ?: fail(404, "反馈不存在")
    }
    post("/user/complaint") {
        val type = body.int("target_type") ?: fail(400, "参数错误")
        val target = body.long("target_id") ?: fail(400, "参数错误")
        val content = body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "请填写投诉内容")
        val ok = when (type) {
            0 -> store.liveInfo(target.toInt()) != null
            1 -> store.findOrder(target)?.let { it.buyerId == me || it.sellerId == me } == true
            else -> false
        }
        if (!ok) fail(404, "投诉对象不存在")
        val id = store.nextId("complaint")
        store.complaints[id] = o("complaint_id" to id, "user_id" to me, "target_type" to type, "target_id" to target,
            "reason" to body.str("reason"), "content" to content, "contact" to body.str("contact"),
            "images" to body.strs("images").orEmpty(), "status" to 0, "created_at" to store.now())
        o("complaint_id" to id)
    }
}

/** FavoriteBody: type from favorite_type/target_type (absent = 0, listing), id from item_id/target_id/info_id. */
private fun Call.favTarget(mustExist: Boolean = true): Pair<Int, Int> {
    val type = body.int("favorite_type") ?: body.int("target_type") ?: 0
    val id = body.int("item_id") ?: body.int("target_id") ?: body.int("info_id") ?: fail(400, "参数错误")
    val exists = when (type) { 0 -> store.liveInfo(id); 1 -> store.liveCompany(id); 2 -> store.liveUser(id); else -> null }
    if (mustExist && exists == null) fail(404, "收藏对象不存在")
    return type to id
}

fun Store.userProfileData(u: User) = o(
    "user_id" to u.user_id, "username" to u.username, "realname" to u.realname, "phone" to maskPhone(u.phone), "avatar" to u.avatar,
    "verify_status" to u.verify_status, "company_id" to u.company_id, "job_title" to (member(u.company_id, u.user_id)?.job_title ?: 1),
)

private fun Store.browseItem(h: Browse): JsonObject {
    val base = o("browse_type" to h.type, "item_id" to h.item, "browsed_at" to h.at, "browse_date" to h.at.take(10))
    return base + when (h.type) {
        0 -> infos[h.item]?.let {
            o("info_id" to it.info_id, "company_id" to it.company_id, "user_id" to it.user_id, "info_type" to it.info_type,
                "status" to it.status, "title" to it.title, "cover_url" to it.cover_url, "video_cover_urls" to it.video_cover_urls,
                "price_max" to it.price_max, "price_min" to it.price_min, "is_deleted" to (it.deleted || it.status != 1))
        }
        1 -> companies[h.item]?.let {
            o("company_id" to it.company_id, "title" to it.company_name, "cover_url" to it.cover_url,
                "company" to companyListItem(it, h.user), "is_deleted" to (it.deleted || it.status != 1))
        }
        else -> users[h.item]?.let { o("user_id" to it.user_id, "title" to it.username, "cover_url" to it.avatar, "is_deleted" to it.deleted) }
    }.let { it ?: o("is_deleted" to true) }
}
