/*
 * Stand-in backend (see StubServer.kt): company list, detail, listings and snapshot; the user's own
 * companies (create, edit with expected_updated_at, default, delete, leave) and company invites,
 * which are also posted into the chat between inviter and invitee.
 */
package com.telrelia.stub

import kotlinx.serialization.json.JsonObject

class Invite(val id: Long, val companyId: Int, val inviter: Int, val invitee: Int, val jobTitle: Int, var status: Int, val conversationId: Long)

/** supply/purchase hold category ids or names separated by commas; the *_names lists spell them out. */
private fun Store.names(s: String?): List<String>? = s?.split(',', '，', '、')?.map { it.trim() }?.filter { it.isNotEmpty() }
    ?.map { p -> p.toIntOrNull()?.let { categoryName(it) } ?: p }

fun Store.userCompanyData(c: Company): JsonObject {
    val creator = users[c.creator_id]
    return o("company_id" to c.company_id, "company_type" to c.company_type, "company_name" to c.company_name,
        "company_type_name" to companyTypeName(c.company_type), "province" to c.province, "city" to c.city, "district" to c.district,
        "address" to c.address, "cover_url" to c.cover_url, "video_url" to c.video_url, "video_cover_url" to c.video_cover_url,
        "desc" to c.desc, "daily_recycle_amount" to c.daily_recycle_amount, "supply" to c.supply, "purchase" to c.purchase,
        "username" to creator?.username, "realname" to creator?.realname, "updated_at" to c.updated_at, "city_code" to c.city_code,
        "latitude" to c.latitude, "longitude" to c.longitude, "image_urls" to c.image_urls, "supply_names" to names(c.supply),
        "purchase_names" to names(c.purchase), "verify_status" to c.verify_status)
}

fun Store.companyListItem(c: Company, uid: Int?) = o(
    "company_id" to c.company_id, "company_name" to c.company_name, "cover_url" to c.cover_url, "address" to c.address,
    "latitude" to c.latitude, "longitude" to c.longitude, "is_favor" to isFavor(uid, 1, c.company_id),
    "company_type_name" to companyTypeName(c.company_type), "verify_status" to c.verify_status,
    "items" to published().filter { it.company_id == c.company_id }.take(3).map {
        o("info_id" to it.info_id, "title" to it.title, "cover_url" to (it.cover_url ?: it.image_urls.firstOrNull()), "video_cover_urls" to it.video_cover_urls.ifEmpty { null })
    },
)

fun Store.inviteCard(inv: Invite): JsonObject {
    val c = companies[inv.companyId]
    val inviter = users[inv.inviter]
    return o("invite_id" to inv.id, "company_id" to inv.companyId, "company_name" to c?.company_name, "cover_url" to c?.cover_url,
        "job_title" to inv.jobTitle, "job_title_name" to jobTitleName(inv.jobTitle), "inviter_user_id" to inv.inviter,
        "inviter_name" to inviter?.username, "inviter_realname" to inviter?.realname, "invitee_user_id" to inv.invitee,
        "status" to inv.status, "status_text" to listOf("待处理", "已加入", "已拒绝", "已失效").getOrElse(inv.status) { "" })
}

/** Writes a ProfileCompanyPayload into the company: the form sends all of it, so a field left out is cleared. */
private fun Company.apply(p: JsonObject) {
    fun t(k: String) = p.str(k)?.trim()?.takeIf { it.isNotEmpty() }
    t("company_name")?.let { company_name = it }
    company_type = p.int("company_type") ?: 1
    province = t("province"); city = t("city"); district = t("district"); address = t("address")
    cover_url = t("cover_url"); video_url = t("video_url"); video_cover_url = t("video_cover_url"); desc = t("desc")
    daily_recycle_amount = t("daily_recycle_amount"); supply = t("supply"); purchase = t("purchase")
    city_code = p.long("city_code"); latitude = p.dbl("latitude"); longitude = p.dbl("longitude")
    image_urls = p.strs("image_urls").orEmpty()
}

/** After a membership ends, the user's default moves to another company of theirs (or none). */
private fun Store.fixDefault(uid: Int) {
    val u = users[uid] ?: return
    if (member(u.company_id, uid) == null || liveCompany(u.company_id) == null) {
        u.company_id = members.firstOrNull { it.user_id == uid && liveCompany(it.company_id) != null }?.company_id ?: 0
        u.updated_at = version()
    }
}

private fun Call.myCompany(): Pair<Company, Member> {
    val id = pl("companyId").toInt()
    val c = store.liveCompany(id) ?: throw Fail(404, "企业不存在", "company_not_found")
    val m = store.member(id, me) ?: throw Fail(404, "您已不在该企业", "company_not_found")
    return c to m
}

fun Router.companyRoutes() {
    get("/Company/list", open = true) {
        val type = qi("type")?.takeIf { it > 0 }
        val region = q("region")
        val city = q("city_name")
        sincePage(store.companies.values.filter {
            !it.deleted && it.status == 1 && (type == null || it.company_type == type) &&
                (region == null || it.province?.startsWith(region) == true || region.startsWith(it.province ?: "\u0000")) &&
                (city == null || it.city?.startsWith(city) == true || city.startsWith(it.city ?: "\u0000"))
        }.sortedWith(compareByDescending<Company> { it.verify_status }.thenByDescending { it.company_id })) { store.companyListItem(it, uid) }
    }
    get("/company/{id}", open = true) {
        val c = store.liveCompany(pi("id"))?.takeIf { it.status == 1 || (uid != null && store.member(it.company_id, uid!!) != null) }
            ?: fail(404, "企业未启用或在审核中")
        val creator = store.users[c.creator_id]
        val page = sincePage(store.published().filter { it.company_id == c.company_id }) { store.infoItem(it) }
        o("company" to o("company_id" to c.company_id, "completed_order_count" to store.completedOrders(companyId = c.company_id),
            "company_name" to c.company_name, "company_type_name" to store.companyTypeName(c.company_type), "address" to c.address,
            "cover_url" to c.cover_url, "video_url" to c.video_url, "video_cover_url" to c.video_cover_url, "desc" to c.desc,
            "daily_recycle_amount" to c.daily_recycle_amount, "username" to creator?.username, "realname" to creator?.realname,
            "image_urls" to c.image_urls, "supply_names" to store.names(c.supply), "purchase_names" to store.names(c.purchase),
            "verify_status" to c.verify_status, "user_id" to c.creator_id),
            "is_favor" to store.isFavor(uid, 1, c.company_id), "can_invite" to (uid == c.creator_id),
            "items" to page["items"], "since_id" to page["since_id"],
            "members" to store.members.filter { it.company_id == c.company_id }.mapNotNull { m ->
                store.liveUser(m.user_id)?.let {
                    o("user_id" to it.user_id, "username" to it.username, "realname" to it.realname, "job_title" to m.job_title, "job_title_name" to store.jobTitleName(m.job_title))
                }
            })
    }
    get("/company/{id}/infos", open = true) {
        val c = store.liveCompany(pi("id")) ?: fail(404, "企业未启用或在审核中")
        val type = qi("type")
        sincePage(store.published().filter { it.company_id == c.company_id && (type == null || it.info_type == type) }) { store.infoItem(it) }
    }
    get("/company/{id}/snapshot", open = true) {
        val c = store.liveCompany(pi("id")) ?: fail(404, "企业未启用或在审核中")
        o("company_id" to c.company_id, "company_name" to c.company_name, "cover_url" to c.cover_url, "is_favor" to store.isFavor(uid, 1, c.company_id),
            "items" to store.published().filter { it.company_id == c.company_id }.take(3).map {
                o("info_id" to it.info_id, "title" to it.title, "cover_url" to (it.cover_url ?: it.image_urls.firstOrNull()),
                    "video_cover_urls" to it.video_cover_urls.ifEmpty { null }, "price_min" to it.price_min, "price_max" to it.price_max)
            })
    }
    get("/company/type_jobtitle", open = true) {
        o("company_type" to store.seed.company_types.map { o("id" to it.id, "name" to it.name) },
            "job_title" to store.seed.job_titles.map { o("id" to it.id, "name" to it.name) })
    }

    // ── my companies ──
    get("/company/mine") {
        store.members.filter { it.user_id == me }.mapNotNull { m ->
            store.liveCompany(m.company_id)?.let { c ->
                o("company_id" to c.company_id, "company_name" to c.company_name, "cover_url" to c.cover_url, "province" to c.province,
                    "city" to c.city, "city_code" to c.city_code, "job_title" to m.job_title, "job_title_name" to store.jobTitleName(m.job_title),
                    "is_default" to (user.company_id == c.company_id), "status" to c.status, "is_creator" to (c.creator_id == me),
                    "can_edit" to (c.creator_id == me), "can_invite" to (c.creator_id == me))
            }
        }
    }
    post("/company/mine") {
        val p = body.obj("company") ?: fail(400, "请填写企业信息")
        val name = p.str("company_name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "请填写企业名称")
        if (store.companies.values.any { !it.deleted && it.company_name == name }) fail(409, "企业名称已存在")
        val job = body.int("job_title") ?: 1
        val c = Company(store.nextId("company").toInt(), name, creator_id = me)
        c.apply(p)
        c.updated_at = store.version()
        store.companies[c.company_id] = c
        store.members += Member(c.company_id, me, job)
        store.fixDefault(me)
        o("company_id" to c.company_id)
    }
    get("/company/mine/{companyId}") {
        val (c, m) = myCompany()
        o("company" to store.userCompanyData(c), "job_title" to m.job_title)
    }
    put("/company/mine/{companyId}") {
        val (c, m) = myCompany()
        val expected = body.str("expected_updated_at")?.trim()?.takeIf { it.isNotEmpty() }
        if (expected != null && expected != c.updated_at) throw Fail(409, "企业信息已被修改，请刷新后重试", "entity_changed")
        body.obj("company")?.let { p ->
            if (c.creator_id != me) throw Fail(403, "只有企业创建者可以修改企业信息", "not_creator")
            p.str("company_name")?.trim()?.let { n ->
                if (n.isEmpty()) fail(400, "请填写企业名称")
                if (store.companies.values.any { !it.deleted && it.company_name == n && it !== c }) fail(409, "企业名称已存在")
            }
            c.apply(p)
        }
        body.int("job_title")?.let { m.job_title = it }
        c.updated_at = store.version()
        o("company_id" to c.company_id)
    }
    delete("/company/mine/{companyId}") {
        val (c, _) = myCompany()
        if (c.creator_id != me) throw Fail(403, "只有企业创建者可以删除企业", "not_creator")
        if (store.infos.values.any { !it.deleted && it.company_id == c.company_id }) throw Fail(409, "企业下还有发布的信息，请先删除", "company_has_information")
        c.deleted = true
        val affected = store.members.filter { it.company_id == c.company_id }.map { it.user_id }
        store.members.removeIf { it.company_id == c.company_id }
        store.invites.values.filter { it.companyId == c.company_id && it.status == 0 }.forEach { it.status = 3 }
        affected.forEach { store.fixDefault(it) }
        o("company_id" to c.company_id)
    }
    delete("/company/mine/{companyId}/member") {
        val (c, m) = myCompany()
        if (c.creator_id == me) throw Fail(400, "创建者不能退出企业", "creator_cannot_unbind")
        store.members.remove(m)
        store.fixDefault(me)
        o("company_id" to c.company_id)
    }
    put("/company/mine/default") {
        val id = body.int("company_id") ?: throw Fail(400, "参数错误", "invalid_company_id")
        if (store.liveCompany(id) == null || store.member(id, me) == null) throw Fail(400, "企业不存在或您已不在该企业", "invalid_company_id")
        user.company_id = id
        user.updated_at = store.version()
        o("company_id" to id)
    }

    // ── invites ──
    post("/company/{companyId}/invites") {
        val c = store.liveCompany(pl("companyId").toInt()) ?: throw Fail(404, "企业不存在", "company_not_found")
        if (c.creator_id != me) throw Fail(403, "只有企业创建者可以邀请成员", "not_creator")
        val invitee = store.liveUser(body.int("user_id")) ?: fail(404, "用户不存在")
        if (invitee.user_id == me) fail(400, "不能邀请自己")
        if (store.member(c.company_id, invitee.user_id) != null) fail(409, "对方已是企业成员")
        val job = body.int("job_title") ?: fail(400, "请选择职位")
        if (store.seed.job_titles.none { it.id == job }) fail(400, "职位不存在")
        store.invites.values.filter { it.companyId == c.company_id && it.invitee == invitee.user_id && it.status == 0 }.forEach { it.status = 3 }
        val conv = store.openConversation(me, invitee.user_id, 0)
        val inv = Invite(store.nextId("invite"), c.company_id, me, invitee.user_id, job, 0, conv.id)
        store.invites[inv.id] = inv
        store.postMessage(conv, me, 6, "邀请你加入${c.company_name}", inviteId = inv.id)
        o("invite" to store.inviteCard(inv), "conversation_id" to conv.id)
    }
    get("/company/invites/{inviteId}") {
        val inv = store.invites[pl("inviteId")]?.takeIf { me == it.inviter || me == it.invitee } ?: fail(404, "邀请不存在")
        store.inviteCard(inv)
    }
    post("/company/invites/{inviteId}/respond") {
        val inv = store.invites[pl("inviteId")]?.takeIf { me == it.inviter || me == it.invitee } ?: fail(404, "邀请不存在")
        if (inv.invitee != me) fail(403, "只有被邀请人可以处理邀请")
        if (inv.status != 0) fail(409, "邀请已处理")
        val accept = body.bool("accept") ?: fail(400, "参数错误")
        if (accept) {
            if (store.liveCompany(inv.companyId) == null) { inv.status = 3; throw Fail(404, "企业不存在", "company_not_found") }
            if (store.member(inv.companyId, me) == null) store.members += Member(inv.companyId, me, inv.jobTitle)
            store.fixDefault(me)
        }
        inv.status = if (accept) 1 else 2
        store.notify(inv.inviter, "企业邀请", "${user.username}${if (accept) "接受" else "拒绝"}了加入${store.companies[inv.companyId]?.company_name}的邀请", 3, inv.companyId.toLong())
        store.inviteCard(inv)
    }
}
