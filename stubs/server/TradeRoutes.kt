/*
 * Stand-in backend (see StubServer.kt): orders (prepare, create, confirm, pay, ship, receipt,
 * cancel, delete, contact), refunds (apply, update, cancel, seller decision, returns, evidence,
 * intervention, timeline), addresses, payees and bills. No payment service or platform staff exist
 * here: channel "mock" pays at once, wechat/alipay only hand out prepay parameters (the order stays
 * unpaid), and a refund waiting for the platform stays there. The can_* flags and the action
 * checks come from the same rules.
 */
package com.telrelia.stub

import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest

val OPEN_ORDER_STATUSES = setOf(0, 1, 2, 3, 4, 6)
private val ACTIVE_REFUND = setOf(0, 1, 2, 5, 6, 7)
private const val EVIDENCE_MAX = 3
private val ORDER_TEXT = listOf("待买家确认", "待卖家确认", "待付款", "待发货", "待收货", "已完成", "退款中", "已退款", "已取消")
private val REFUND_TEXT = listOf("待卖家处理", "卖家已拒绝", "平台处理中", "退款成功", "退款关闭", "待平台介入", "待卖家确认退货", "卖家拒绝退货")

class Order(
    val id: Long, val no: Long, val infoId: Int, val buyerId: Int, val sellerId: Int, val companyId: Int, var conversationId: Long,
    val priceType: Int, val price: Double, val quantity: Double, val quality: String, val deliveryType: Int, var address: String,
    var lat: Double?, var lon: Double?, var status: Int, val createdAt: Long,
) {
    var plateNo = ""; var payChannel = ""; var payTradeNo = ""; var outTradeNo = ""; var paidAmount = 0.0; var refunded = 0.0
    var paidAt = 0L; var shippedAt = 0L; var completedAt = 0L; var cancelledAt = 0L; var updatedAt = createdAt
    var statusBeforeRefund = 3
    val deletedBy = mutableSetOf<Int>()
    val total get() = Math.round(price * quantity * 100) / 100.0
}

class Refund(val id: Long, val no: String, val orderId: Long, var amount: Double, var reason: String, var images: List<String>, val requestedAt: Long) {
    val requestedAmount get() = amount
    var status = 0; var closeKind = 0; var rejectReason = ""; var rejectImages = listOf<String>(); var interveneReason = ""
    var intervenedBy = 0; var intervenedAt = 0L; var sellerDecidedAt = 0L; var updatedAt = ""; var stageAt = requestedAt
    val evidences = mutableListOf<JsonObject>()
    val timeline = mutableListOf<JsonObject>()
}

class Address(val id: Long, val uid: Int, var body: JsonObject, var isDefault: Boolean)
class Fund(val id: Long, val uid: Int, val orderId: Long, val kind: Int, val direction: String, val amount: Double, val title: String, val channel: String, val at: Long)

fun Store.findOrder(no: Long): Order? = orders.values.firstOrNull { it.no == no } ?: orders[no]

fun Store.orderCounts(uid: Int): JsonObject {
    val mine = orders.values.filter { (it.buyerId == uid || it.sellerId == uid) && uid !in it.deletedBy }
    return o("pending_confirm" to mine.count { it.status in 0..1 }, "pending_pay" to mine.count { it.status == 2 },
        "pending_ship" to mine.count { it.status == 3 && it.deliveryType != 1 }, "pending_receive" to mine.count { it.status == 4 || it.status == 3 && it.deliveryType == 1 },
        "refund" to mine.count { it.status == 6 })
}

private fun Store.statusText(o: Order) = if (o.status == 3 && o.deliveryType == 1) "待收货" else ORDER_TEXT.getOrElse(o.status) { "" }
private fun Store.refundsOf(o: Order) = refunds.values.filter { it.orderId == o.id }.sortedBy { it.id }
private fun Store.activeRefund(o: Order) = refundsOf(o).lastOrNull { it.status in ACTIVE_REFUND }
private fun Store.hasPayee(uid: Int) = payees.keys.any { it.first == uid }
private fun remaining(o: Order) = Math.round((o.paidAmount - o.refunded) * 100) / 100.0

// ── rules: who may do what in which state (used for both the can_* flags and the checks) ──
private fun canConfirm(o: Order, u: Int) = o.status == 0 && u == o.buyerId || o.status == 1 && u == o.sellerId
private fun canPay(o: Order, u: Int) = o.status == 2 && u == o.buyerId
private fun canCancel(o: Order, u: Int) = o.status in 0..2 && (u == o.buyerId || u == o.sellerId)
private fun canDelete(o: Order) = o.status in setOf(5, 7, 8)
private fun canShip(o: Order, u: Int) = o.status == 3 && u == o.sellerId
private fun canReceive(o: Order, u: Int) = u == o.buyerId && (o.status == 4 || o.status == 3 && o.deliveryType == 1)
private fun Store.canRefund(o: Order, u: Int) = u == o.buyerId && o.status in 3..4 && activeRefund(o) == null && remaining(o) > 0
private fun canDecide(o: Order, r: Refund?, u: Int) = u == o.sellerId && r?.status == 0
private fun canCancelRefund(o: Order, r: Refund?, u: Int) = u == o.buyerId && r?.status in setOf(0, 1, 7)
private fun canUpdateRefund(o: Order, r: Refund?, u: Int) = u == o.buyerId && r?.status in setOf(0, 1)
private fun canIntervene(o: Order, r: Refund?, u: Int) = (u == o.buyerId && r?.status in setOf(1, 7)) || (u == o.sellerId && r?.status == 7)
private fun canEvidence(o: Order, r: Refund?, u: Int) = (u == o.buyerId || u == o.sellerId) && r?.status in setOf(2, 5) &&
    r!!.evidences.count { it.int("user_id") == u } < EVIDENCE_MAX
private fun canReturnDecide(o: Order, r: Refund?, u: Int) = u == o.sellerId && r?.status == 6

fun Store.orderCard(o: Order): JsonObject {
    val info = infos[o.infoId]
    return o("order_id" to o.id, "order_no" to o.no, "refund_id" to (activeRefund(o)?.id ?: 0), "info_id" to o.infoId,
        "delivery_type" to o.deliveryType, "status" to o.status, "buyer_id" to o.buyerId, "seller_id" to o.sellerId, "title" to info?.title,
        "quality" to o.quality, "status_text" to statusText(o), "cover_url" to (info?.cover_url ?: info?.image_urls?.firstOrNull()),
        "price" to o.price, "quantity" to o.quantity)
}

private fun Store.refundItem(r: Refund) = o(
    "refund_id" to r.id, "refund_no" to r.no, "reason" to r.reason, "status_text" to REFUND_TEXT[r.status], "reject_reason" to r.rejectReason,
    "admin_remark" to "", "intervene_reason" to r.interveneReason, "amount" to r.amount, "requested_amount" to r.requestedAmount,
    "images" to r.images, "reject_images" to r.rejectImages, "status" to r.status, "admin_decision" to 0, "intervened_by" to r.intervenedBy,
    "requested_at" to fmt(r.requestedAt), "updated_at" to r.updatedAt, "seller_decided_at" to r.sellerDecidedAt.takeIf { it > 0 }?.let { fmt(it) },
    "intervened_at" to r.intervenedAt.takeIf { it > 0 }?.let { fmt(it) }, "stage_deadline" to fmt(r.stageAt + 2 * 86400),
    "user_process_deadline" to if (r.status in setOf(1, 7)) fmt(r.stageAt + 3 * 86400) else null,
)

/** TradeOrderData as the viewer sees it; refund fields describe [shown] (default: the active or latest refund). */
fun Store.orderJson(o: Order, me: Int, shown: Refund? = null): JsonObject {
    val info = infos[o.infoId]
    val buyer = users[o.buyerId]; val seller = users[o.sellerId]
    val all = refundsOf(o)
    val r = shown ?: activeRefund(o) ?: all.lastOrNull()
    val active = activeRefund(o)
    val ar = active.takeIf { r === it }
    val company = liveCompany(o.companyId) ?: companies[o.companyId]
    fun t(sec: Long) = sec.takeIf { it > 0 }?.let { fmt(it) }
    val base = o(
        "order_id" to o.id, "order_no" to o.no, "refund_id" to (r?.id ?: 0), "conversation_id" to o.conversationId, "last_refund_id" to (all.lastOrNull()?.id ?: 0),
        "info_id" to o.infoId, "buyer_id" to o.buyerId, "seller_id" to o.sellerId, "price_type" to o.priceType, "delivery_type" to o.deliveryType,
        "status" to o.status, "info_type" to (info?.info_type ?: 0), "refund_evidence_max_times" to EVIDENCE_MAX,
        "prior_refund_count" to all.count { r != null && it.id < r.id }, "last_refund_close_kind" to (all.lastOrNull()?.closeKind ?: 0),
        "refund_intervened_by" to (r?.intervenedBy ?: 0), "price" to o.price, "quantity" to o.quantity, "paid_amount" to o.paidAmount,
        "refund_amount" to o.refunded, "pending_refund_amount" to (active?.amount ?: 0.0), "refund_requested_amount" to (r?.requestedAmount ?: 0.0),
        "remaining_amount" to remaining(o), "quality" to o.quality, "delivery_text" to if (o.deliveryType == 1) "到场自提" else "物流配送",
        "address" to o.address, "plate_no" to o.plateNo, "status_text" to statusText(o), "pay_channel" to o.payChannel, "pay_trade_no" to o.payTradeNo,
        "title" to info?.title, "buyer_name" to buyer?.username, "seller_name" to seller?.username, "my_role" to if (me == o.sellerId) "seller" else "buyer",
        "escrow_pay_hint" to "货款由平台担保，确认收货后结算给卖家", "latitude" to o.lat, "longitude" to o.lon,
        "cover_url" to (info?.cover_url ?: info?.image_urls?.firstOrNull()), "buyer_avatar" to buyer?.avatar, "seller_avatar" to seller?.avatar,
        "paid_at" to t(o.paidAt), "shipped_at" to t(o.shippedAt), "completed_at" to t(o.completedAt), "cancelled_at" to t(o.cancelledAt),
        "auto_close_at" to if (o.status == 2) fmt(o.updatedAt + 86400) else null,
        "auto_settle_at" to if (o.status == 4) fmt(o.shippedAt + 7 * 86400) else null, "auto_settle_hint" to if (o.status == 4) "发货7天后自动确认收货" else null,
        "auto_settle_paused" to (o.status == 6), "auto_completed" to false,
        "created_at" to fmt(o.createdAt), "updated_at" to fmt(o.updatedAt), "info_available" to (info != null && !info.deleted && info.status == 1),
        "can_confirm" to canConfirm(o, me), "can_pay" to canPay(o, me), "can_ship" to canShip(o, me), "can_confirm_receipt" to canReceive(o, me),
        "need_bind_payee" to (me == o.sellerId && !hasPayee(me)), "can_refund" to canRefund(o, me),
        "can_decide_refund" to canDecide(o, ar, me), "can_agree_refund" to canDecide(o, ar, me), "can_cancel_refund" to canCancelRefund(o, ar, me),
        "can_request_refund_intervene" to canIntervene(o, ar, me), "can_update_refund" to canUpdateRefund(o, ar, me),
        "can_submit_refund_evidence" to canEvidence(o, ar, me), "can_confirm_refund_return" to canReturnDecide(o, ar, me),
        "can_reject_refund_return" to canReturnDecide(o, ar, me), "can_cancel" to canCancel(o, me), "can_delete" to canDelete(o),
        "refunds" to all.map { refundItem(it) },
        "company" to company?.let { o("company_id" to it.company_id, "company_name" to it.company_name, "cover_url" to it.cover_url,
            "completed_order_count" to completedOrders(companyId = it.company_id), "available" to (!it.deleted && it.status == 1)) },
    )
    return if (r == null) base else base + o(
        "refund_reason" to r.reason, "refund_no" to r.no, "refund_status_text" to REFUND_TEXT[r.status], "reject_reason" to r.rejectReason,
        "refund_intervene_reason" to r.interveneReason, "refund_images" to r.images, "reject_images" to r.rejectImages, "refund_status" to r.status,
        "refund_evidences" to r.evidences, "refund_timeline" to r.timeline, "refund_requested_at" to fmt(r.requestedAt), "refund_updated_at" to r.updatedAt,
        "refund_stage_deadline" to fmt(r.stageAt + 2 * 86400), "refund_seller_decided_at" to t(r.sellerDecidedAt), "refund_intervened_at" to t(r.intervenedAt),
        "refund_user_process_deadline_at" to if (r.status in setOf(1, 7)) fmt(r.stageAt + 3 * 86400) else null,
    )
}

private fun Call.order(): Order = store.findOrder(pl("orderNo"))?.takeIf { me == it.buyerId || me == it.sellerId } ?: fail(404, "订单不存在")
private fun stale(): Nothing = throw Fail(409, "订单状态已变化，请刷新后重试", "entity_changed")

private fun Call.touch(o: Order, text: String): JsonObject {
    o.updatedAt = store.nowSec()
    val peer = if (me == o.buyerId) o.sellerId else o.buyerId
    store.notify(peer, "订单动态", "订单${o.no}：$text", 6, o.no, "order")
    return store.orderJson(o, me)
}

/** Resolves the active refund the request is about; a different id or a stale updated_at is refund_changed. */
private fun Call.refundFor(o: Order): Refund? {
    val r = store.activeRefund(o)
    val id = body.long("refund_id")?.takeIf { it > 0 }
    val expected = body.str("expected_updated_at")?.trim()?.takeIf { it.isNotEmpty() }
    if ((id != null && id != r?.id) || (expected != null && r != null && expected != r.updatedAt)) throw Fail(409, "退款信息已更新，请刷新后重试", "refund_changed")
    return r
}

private fun Call.step(o: Order, r: Refund, status: Int, type: String, title: String, content: String = "", images: List<String> = emptyList(), role: Int = if (me == o.buyerId) 1 else 2) {
    r.status = status
    r.updatedAt = store.version()
    r.stageAt = store.nowSec()
    r.timeline += o("type" to type, "title" to title, "content" to content, "images" to images, "role" to role, "at" to r.updatedAt)
}

/** A refund that succeeded pays the buyer back; the order is refunded when nothing is left, else resumes. */
private fun Call.refundSucceeded(o: Order, r: Refund) {
    o.refunded = Math.round((o.refunded + r.amount) * 100) / 100.0
    o.status = if (remaining(o) <= 0) 7 else o.statusBeforeRefund
    store.addFund(o.buyerId, o, 3, "in", r.amount, "退款到账")
}

private fun Store.addFund(uid: Int, o: Order, kind: Int, dir: String, amount: Double, title: String) {
    val id = nextId("fund")
    funds[id] = Fund(id, uid, o.id, kind, dir, amount, title, o.payChannel, nowSec())
}

private fun Call.addressJson(a: Address): JsonObject {
    val b = a.body
    val full = listOf("province", "city", "district", "detail").mapNotNull { b.str(it) }.joinToString("")
    return o("address_id" to a.id, "name" to b.str("name"), "phone" to b.str("phone"), "province" to b.str("province"), "city" to b.str("city"),
        "district" to b.str("district"), "detail" to b.str("detail"), "full_address" to full,
        "snapshot" to "${b.str("name")} ${b.str("phone")} $full", "is_default" to a.isDefault, "latitude" to b.dbl("latitude"), "longitude" to b.dbl("longitude"))
}

private fun Call.addressBody(): JsonObject {
    val b = body
    if (b.str("name").isNullOrBlank()) fail(400, "请填写收货人")
    if (b.str("phone")?.trim()?.matches(Regex("^1\\d{10}$")) != true) fail(400, "请输入正确的手机号")
    if (b.str("detail").isNullOrBlank()) fail(400, "请填写详细地址")
    return b
}

private fun Call.setDefaultAddress(a: Address) = store.addresses.values.filter { it.uid == me }.forEach { it.isDefault = it === a }

private fun Call.myAddress(): Address = store.addresses[pl("addressId")]?.takeIf { it.uid == me } ?: fail(404, "地址不存在")

/** (seller, buyer) of a listing's trade: a supply listing's owner sells, a purchase listing's owner buys. */
private fun Call.parties(info: Info, peerId: Int?, conversationId: Long?): Pair<Int, Int> {
    val other = if (info.user_id != me) me
    else conversationId?.let { store.conversations[it]?.takeIf { c -> me in c.members() }?.peerOf(me) } ?: peerId ?: fail(400, "请选择交易对象")
    if (other == info.user_id) fail(400, "不能和自己交易")
    store.liveUser(other) ?: fail(404, "交易对象不存在")
    return if (info.info_type == 0) info.user_id to other else other to info.user_id
}

fun Router.tradeRoutes() {
    get("/order/prepare") {
        val info = store.liveInfo(qi("info_id"))?.takeIf { it.status == 1 } ?: fail(404, "信息不存在或已下架")
        val cid = ql("conversation_id")?.takeIf { it > 0 }
        // The owner may open the form before choosing the other party: no peer yet (user 0).
        val (seller, buyer) = if (me == info.user_id && cid == null && (qi("peer_user_id") ?: 0) <= 0) {
            if (info.info_type == 0) me to 0 else 0 to me
        } else parties(info, qi("peer_user_id"), cid)
        val peerId = if (me == seller) buyer else seller
        val peer = store.users[peerId]
        val conv = store.conversations.values.firstOrNull { it.members().containsAll(listOf(me, peerId)) }
        o("info_id" to info.info_id, "info_type" to info.info_type, "title" to info.title, "my_role" to if (me == seller) "seller" else "buyer",
            "cover_url" to (info.cover_url ?: info.image_urls.firstOrNull()), "price_min" to info.price_min, "price_max" to info.price_max,
            "quantity" to info.quantity, "owner_is_seller" to (me == seller),
            "peer" to peer?.let { o("user_id" to peerId, "username" to it.username, "avatar" to it.avatar, "conversation_id" to (conv?.id ?: 0)) })
    }
    post("/order") {
        val b = body
        val info = store.liveInfo(b.int("info_id"))?.takeIf { it.status == 1 } ?: fail(404, "信息不存在或已下架")
        val (seller, buyer) = parties(info, b.int("peer_user_id")?.takeIf { it > 0 }, b.long("conversation_id")?.takeIf { it > 0 })
        val price = b.dbl("price")?.takeIf { it > 0 } ?: fail(400, "请填写正确的价格")
        val qty = b.dbl("quantity")?.takeIf { it > 0 } ?: fail(400, "请填写正确的数量")
        val quality = (b.str("quality") ?: b.str("quality_desc"))?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "请填写货品质量")
        val delivery = b.int("delivery_type") ?: b.int("delivery_mode") ?: fail(400, "请选择交付方式")
        if (delivery !in 0..1) fail(400, "请选择交付方式")
        if (me == seller && !store.hasPayee(me)) throw Fail(400, "请先绑定微信或支付宝收款账户", "payee_required")
        val addr = b.long("address_id")?.takeIf { it > 0 }?.let { id -> store.addresses[id]?.takeIf { it.uid == me } ?: fail(404, "地址不存在") }
        val address = addr?.let { addressJson(it).str("snapshot") } ?: (b.str("address") ?: b.str("pickup_address")).orEmpty().trim()
        if (delivery == 0 && me == buyer && address.isEmpty()) fail(400, "请选择收货地址")
        val conv = store.openConversation(me, if (me == seller) buyer else seller, info.info_id)
        val id = store.nextId("order")
        val o = Order(id, store.fmt(store.nowSec(), "yyyyMMdd").toLong() * 100000 + id % 100000, info.info_id, buyer, seller,
            store.liveCompany(info.company_id)?.company_id ?: 0, conv.id, b.int("price_type") ?: 0, price, qty, quality, delivery, address,
            addr?.body?.dbl("latitude"), addr?.body?.dbl("longitude"), if (me == buyer) 1 else 0, store.nowSec())
        store.orders[id] = o
        store.postMessage(conv, me, 5, "订单${o.no}", orderId = o.id)
        touch(o, "对方发起了订单，请确认")
    }
    get("/order/list") {
        val role = q("role")
        val tab = q("status")
        val codes = tab?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet()
        val kw = q("keyword")
        val list = store.orders.values.filter { o ->
            (o.buyerId == me && role != "seller" || o.sellerId == me && role != "buyer") && me !in o.deletedBy &&
                when (tab) {
                    null -> true
                    "pending_ship" -> o.status == 3 && o.deliveryType != 1
                    "pending_receive" -> o.status == 4 || o.status == 3 && o.deliveryType == 1
                    else -> o.status in codes.orEmpty()
                } && (kw == null || "${o.no}" == kw || store.infos[o.infoId]?.title?.contains(kw, true) == true ||
                listOf(o.buyerId, o.sellerId).any { store.users[it]?.username?.contains(kw, true) == true })
        }
        beforePage(list, 20, { it.id }) { store.orderJson(it, me) }
    }
    get("/order/counts") { store.orderCounts(me) }
    get("/order/{orderNo}") { store.orderJson(order(), me) }
    post("/order/{orderNo}/confirm") {
        val o = order()
        if (!canConfirm(o, me)) stale()
        if (me == o.sellerId && !store.hasPayee(me)) throw Fail(400, "请先绑定微信或支付宝收款账户", "payee_required")
        if (me == o.buyerId) {
            body.long("address_id")?.takeIf { it > 0 }?.let { id ->
                val a = store.addresses[id]?.takeIf { it.uid == me } ?: fail(404, "地址不存在")
                o.address = addressJson(a).str("snapshot").orEmpty(); o.lat = a.body.dbl("latitude"); o.lon = a.body.dbl("longitude")
            } ?: body.str("address")?.trim()?.takeIf { it.isNotEmpty() }?.let { o.address = it }
            if (o.deliveryType == 0 && o.address.isEmpty()) fail(400, "请选择收货地址")
        }
        o.status = 2
        touch(o, "订单已确认，待付款")
    }
    post("/order/{orderNo}/cancel") {
        val o = order()
        if (!canCancel(o, me)) stale()
        o.status = 8; o.cancelledAt = store.nowSec()
        touch(o, "订单已取消")
    }
    delete("/order/{orderNo}") {
        val o = order()
        if (!canDelete(o)) fail(409, "订单未结束，不能删除")
        o.deletedBy += me
        o("order_no" to o.no)
    }
    post("/order/{orderNo}/chat") {
        val o = order()
        val c = store.openConversation(me, if (me == o.buyerId) o.sellerId else o.buyerId, o.infoId)
        o.conversationId = c.id
        o("conversation" to store.convJson(c, me))
    }
    post("/order/{orderNo}/pay") {
        val o = order()
        if (!canPay(o, me)) stale()
        val channel = body.str("channel")?.trim()?.lowercase() ?: fail(400, "请选择支付方式")
        o.outTradeNo = "P${o.no}${store.nextId("pay")}"
        val amount = o.total
        when (channel) {
            "mock" -> {
                o.status = 3; o.paidAmount = amount; o.paidAt = store.nowSec(); o.payChannel = "mock"; o.payTradeNo = o.outTradeNo
                store.addFund(me, o, 1, "out", amount, "订单付款")
                touch(o, "买家已付款")
                o("order_id" to o.id, "channel" to channel, "out_trade_no" to o.outTradeNo, "amount" to amount)
            }
            "wechat" -> {
                val ts = "${store.nowSec()}"
                val nonce = md5(o.outTradeNo + ts).take(16)
                val params = o("app_id" to "wx_stub_app", "partner_id" to "1900000109", "prepay_id" to "wx${md5(o.outTradeNo).take(28)}",
                    "package" to "Sign=WXPay", "nonce_str" to nonce, "timestamp" to ts)
                // The sign is an uppercase MD5 of the sorted parameters alone, with no merchant
                // API key, and the parameter names differ from WeChat Pay's own APP fields (appid,
                // partnerid, prepayid, noncestr). WeChat Pay's MD5 signing appends the merchant
                // key before hashing, so WeChat would not accept these parameters.
                val sign = md5(params.entries.sortedBy { it.key }.joinToString("&") { "${it.key}=${it.value.toString().trim('"')}" }).uppercase()
                o("order_id" to o.id, "channel" to channel, "out_trade_no" to o.outTradeNo, "amount" to amount, "wechat" to params + o("sign" to sign))
            }
            "alipay" -> {
                val biz = o("out_trade_no" to o.outTradeNo, "total_amount" to "%.2f".format(amount), "subject" to (store.infos[o.infoId]?.title ?: "订单${o.no}"))
                // The order string is signed with a plain MD5 of the unencoded parameter string
                // and carries no sign_type. Alipay app payment expects an RSA2 or RSA signature
                // made with the merchant's private key, so this string only imitates the shape of
                // a real order string.
                val s = "app_id=2021000000000000&biz_content=$biz&charset=utf-8&method=alipay.trade.app.pay&timestamp=${store.now()}&version=1.0"
                o("order_id" to o.id, "channel" to channel, "out_trade_no" to o.outTradeNo, "amount" to amount, "alipay_order_string" to "$s&sign=${md5(s)}")
            }
            else -> fail(400, "不支持的支付方式")
        }
    }
    post("/order/{orderNo}/pay/sync") { store.orderJson(order(), me) }
    post("/order/{orderNo}/ship") {
        val o = order()
        if (!canShip(o, me)) stale()
        if (!store.hasPayee(me)) throw Fail(400, "请先绑定微信或支付宝收款账户", "payee_required")
        o.status = 4; o.shippedAt = store.nowSec(); o.plateNo = body.str("plate_no")?.trim().orEmpty()
        touch(o, "卖家已发货")
    }
    post("/order/{orderNo}/confirm_receipt") {
        val o = order()
        if (!canReceive(o, me)) stale()
        o.status = 5; o.completedAt = store.nowSec()
        remaining(o).takeIf { it > 0 }?.let { store.addFund(o.sellerId, o, 2, "in", it, "订单结算") }
        touch(o, "买家已确认收货，订单完成")
    }

    // ── refunds ──
    get("/order/refund/options", open = true) { store.seed.refund_options }
    post("/order/{orderNo}/refund") {
        val o = order()
        if (!store.canRefund(o, me)) stale()
        val amount = (body.dbl("amount") ?: body.dbl("refund_amount"))?.takeIf { it > 0 } ?: fail(400, "请填写退款金额")
        if (amount > remaining(o)) fail(400, "退款金额不能超过可退金额${remaining(o)}元")
        val r = Refund(store.nextId("refund"), "R${o.no}${store.refundsOf(o).size + 1}", o.id, amount,
            (body.str("reason") ?: body.str("refund_reason")).orEmpty(), body.strs("images") ?: body.strs("refund_images").orEmpty(), store.nowSec())
        store.refunds[r.id] = r
        o.statusBeforeRefund = o.status; o.status = 6
        step(o, r, 0, "request", "买家申请退款", "退款金额${amount}元，原因：${r.reason}", r.images)
        touch(o, "买家申请退款")
    }
    post("/order/{orderNo}/refund/update") {
        val o = order()
        val r = refundFor(o)
        if (!canUpdateRefund(o, r, me)) throw Fail(409, "退款状态已变化，请刷新后重试", "refund_changed")
        val amount = (body.dbl("amount") ?: body.dbl("refund_amount"))?.takeIf { it > 0 } ?: fail(400, "请填写退款金额")
        if (amount > remaining(o)) fail(400, "退款金额不能超过可退金额${remaining(o)}元")
        r!!.amount = amount
        (body.str("reason") ?: body.str("refund_reason"))?.let { r.reason = it }
        (body.strs("images") ?: body.strs("refund_images"))?.let { r.images = it }
        step(o, r, 0, "update", "买家修改了退款申请", "退款金额${amount}元，原因：${r.reason}", r.images)
        touch(o, "买家修改了退款申请")
    }
    post("/order/{orderNo}/refund/cancel") {
        val o = order()
        val r = refundFor(o)
        if (!canCancelRefund(o, r, me)) throw Fail(409, "退款状态已变化，请刷新后重试", "refund_changed")
        r!!.closeKind = 1
        step(o, r, 4, "cancel", "买家撤销了退款申请")
        o.status = o.statusBeforeRefund
        touch(o, "买家撤销了退款申请")
    }
    post("/order/{orderNo}/refund/decide") {
        val o = order()
        val r = refundFor(o)
        if (!canDecide(o, r, me)) throw Fail(409, "退款状态已变化，请刷新后重试", "refund_changed")
        r!!
        val agree = body.bool("agree") ?: fail(400, "参数错误")
        val b = body
        if (agree && !b.has("expected_updated_at") && !b.has("expected_amount")) throw Fail(409, "请刷新退款详情后再处理", "refund_snapshot_required")
        if (b.dbl("expected_amount")?.let { it != r.amount } == true || b.str("expected_reason")?.let { it != r.reason } == true ||
            b.str("expected_requested_at")?.let { it != store.fmt(r.requestedAt) } == true) throw Fail(409, "退款信息已更新，请刷新后重试", "refund_changed")
        r.sellerDecidedAt = store.nowSec()
        if (!agree) {
            r.rejectReason = b.str("reason")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "请填写拒绝理由")
            r.rejectImages = b.strs("images").orEmpty()
            step(o, r, 1, "reject", "卖家拒绝退款", r.rejectReason, r.rejectImages)
            return@post touch(o, "卖家拒绝了退款申请")
        }
        if (o.statusBeforeRefund == 4) {
            step(o, r, 6, "seller_agreed", "卖家同意退款，请买家退回货品")
            return@post touch(o, "卖家同意退款，请退回货品")
        }
        step(o, r, 3, "seller_agreed", "卖家同意退款，退款成功")
        refundSucceeded(o, r)
        touch(o, "退款成功")
    }
    post("/order/{orderNo}/refund/confirm-return") {
        val o = order()
        val r = refundFor(o)
        if (!canReturnDecide(o, r, me)) throw Fail(409, "退款状态已变化，请刷新后重试", "refund_changed")
        step(o, r!!, 3, "platform_approved", "卖家确认收到退货，退款成功")
        refundSucceeded(o, r)
        touch(o, "退款成功")
    }
    post("/order/{orderNo}/refund/reject-return") {
        val o = order()
        val r = refundFor(o)
        if (!canReturnDecide(o, r, me)) throw Fail(409, "退款状态已变化，请刷新后重试", "refund_changed")
        r!!.rejectReason = listOfNotNull(body.str("reason"), body.str("content")).joinToString("：").trim().ifEmpty { fail(400, "请填写拒绝理由") }
        r.rejectImages = body.strs("images").orEmpty()
        step(o, r, 7, "reject_return", "卖家拒绝退货", r.rejectReason, r.rejectImages)
        touch(o, "卖家拒绝了退货")
    }
    post("/order/{orderNo}/refund/intervene") {
        val o = order()
        val r = refundFor(o)
        if (!canIntervene(o, r, me)) throw Fail(409, "退款状态已变化，请刷新后重试", "refund_changed")
        r!!.interveneReason = body.str("reason")?.trim().orEmpty()
        r.intervenedBy = if (me == o.buyerId) 1 else 2
        r.intervenedAt = store.nowSec()
        step(o, r, 5, "platform_handling", "申请平台介入", r.interveneReason, body.strs("images").orEmpty())
        r.timeline += o("type" to "rights_waiting", "title" to "等待平台处理", "content" to "双方可提交凭证", "images" to emptyList<String>(), "role" to 3, "at" to r.updatedAt)
        touch(o, "对方申请了平台介入")
    }
    post("/order/{orderNo}/refund/evidence") {
        val o = order()
        val r = refundFor(o)
        if (!canEvidence(o, r, me)) throw Fail(409, "当前不能提交凭证，请刷新后重试", "refund_changed")
        val content = body.str("content")?.trim().orEmpty()
        val images = body.strs("images").orEmpty()
        if (content.isEmpty() && images.isEmpty()) fail(400, "请填写凭证内容或上传图片")
        val role = if (me == o.buyerId) 1 else 2
        r!!.evidences += o("evidence_id" to store.nextId("evidence"), "user_id" to me, "role" to role, "role_text" to if (role == 1) "买家" else "卖家",
            "content" to content, "images" to images, "created_at" to store.now())
        step(o, r, r.status, "evidence", "${if (role == 1) "买家" else "卖家"}提交了凭证", content, images)
        touch(o, "对方提交了退款凭证")
    }
    get("/order/{orderNo}/refunds") {
        o("list" to store.refundsOf(order()).reversed().map { o("refund_id" to it.id, "amount" to it.amount, "status_text" to REFUND_TEXT[it.status]) })
    }
    get("/order/refunds/{refundId}") {
        val r = store.refunds[pl("refundId")] ?: fail(404, "退款不存在")
        val o = store.orders[r.orderId]?.takeIf { me == it.buyerId || me == it.sellerId } ?: fail(404, "退款不存在")
        store.orderJson(o, me, r)
    }

    // ── bills ──
    get("/order/bills") {
        val dir = q("direction")?.takeIf { it == "in" || it == "out" }
        val mine = store.funds.values.filter { it.uid == me && (dir == null || it.direction == dir) }
        val page = beforePage(mine, 20, { it.id }) { f ->
            val o = store.orders[f.orderId]
            val info = o?.let { store.infos[it.infoId] }
            o("fund_id" to f.id, "order_id" to f.orderId, "order_no" to o?.no, "direction" to f.direction,
                "type_text" to listOf("", "订单付款", "订单结算", "退款").getOrElse(f.kind) { "" }, "title" to (info?.title ?: f.title),
                "channel" to f.channel, "channel_text" to mapOf("mock" to "模拟支付", "wechat" to "微信支付", "alipay" to "支付宝")[f.channel].orEmpty(),
                "status_text" to "已到账", "kind" to f.kind, "status" to 1, "cover_url" to info?.cover_url, "occurred_at" to store.fmt(f.at), "amount" to f.amount)
        }
        val months = mine.groupBy { store.fmt(it.at, "yyyy-MM") }.toSortedMap(reverseOrder()).map { (m, l) ->
            o("year_month" to m, "income" to l.filter { it.direction == "in" }.sumOf { it.amount }, "expense" to l.filter { it.direction == "out" }.sumOf { it.amount })
        }
        page + o("months" to months)
    }

    // ── addresses ──
    get("/address/list") { o("list" to store.addresses.values.filter { it.uid == me }.sortedByDescending { it.isDefault }.map { addressJson(it) }) }
    post("/address") {
        val b = addressBody()
        if (store.addresses.values.count { it.uid == me } >= 20) fail(400, "最多保存20个地址")
        val a = Address(store.nextId("address"), me, b, false)
        store.addresses[a.id] = a
        if (b.bool("is_default") == true || store.addresses.values.none { it.uid == me && it.isDefault }) setDefaultAddress(a)
        addressJson(a)
    }
    put("/address/{addressId}") {
        val a = myAddress()
        a.body = addressBody()
        if (a.body.bool("is_default") == true) setDefaultAddress(a)
        addressJson(a)
    }
    delete("/address/{addressId}") {
        val a = myAddress()
        store.addresses.remove(a.id)
        if (a.isDefault) store.addresses.values.firstOrNull { it.uid == me }?.let { setDefaultAddress(it) }
        o("address_id" to a.id)
    }
    post("/address/{addressId}/default") { myAddress().also { setDefaultAddress(it) }.let { addressJson(it) } }

    // ── payees ──
    fun Call.payeeJson(channel: String) = store.payees[me to channel].let { acc ->
        o("channel" to channel, "bound" to (acc != null), "account_mask" to (acc?.let { if (it.length > 4) it.take(3) + "****" + it.takeLast(2) else "****" } ?: ""))
    }
    get("/payee") { o("list" to listOf("wechat", "alipay").map { payeeJson(it) }) }
    post("/payee/alipay") {
        val id = body.str("logon_id")?.trim()?.takeIf { it.matches(Regex("^1\\d{10}$")) || it.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) }
            ?: fail(400, "请输入正确的支付宝账号（手机号或邮箱）")
        store.payees[me to "alipay"] = id
        payeeJson("alipay")
    }
    post("/payee/wechat") {
        val code = body.str("code")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "微信授权失败")
        // Any non-empty code binds here, and the stored account is derived from the code text
        // alone. In WeChat's OAuth flow, a code is single-use and is exchanged with WeChat for the
        // user's openid.
        store.payees[me to "wechat"] = "wx_" + md5(code).take(10)
        payeeJson("wechat")
    }
}

private fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
