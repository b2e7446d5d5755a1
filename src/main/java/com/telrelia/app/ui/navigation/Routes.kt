/*
 * Route patterns for the app's screens are kept here as string constants, with functions that
 * build concrete paths matching them. Placeholders in braces, such as {infoId} or {orderNo}, mark
 * where a builder puts a value. Numbers go in as they are. Free text such as keywords, URLs,
 * sources and timestamps passes through Uri.encode first, so a stray & or ? inside a value cannot
 * split the query. Some builders drop optional query parts when they are empty, while others
 * always write every parameter, using its default.
 */
package com.telrelia.app.ui.navigation

import android.net.Uri

/**
 * 路由常量定义
 */
object Routes {

    // ── 底部 Tab ──
    const val Home = "home"
    /**
     * The search() builder always fills all four query parameters. An empty keyword still yields
     * q= with an empty value.
     */
    const val Search = "search?q={q}&type={type}&city_code={city_code}&city_name={city_name}"
    const val Publish = "publish"
    const val Messages = "mine/messages"

    /** 消息设置 */
    const val MessageSettings = "mine/messages/settings"

    const val Mine = "mine"

    const val UserProfile = "user/profile/{userId}"

    // ── 登录相关 ──
    const val Login = "login/{intent}?userId={userId}"
    const val BindPhone = "mine/bind_phone"
    const val ChangePhone = "mine/change_phone"

    const val RegionPicker = "region_picker?national={national}"

    // ── 二级页面 ──
    const val Detail = "detail/{infoId}?source={source}"
    /**
     * The company() builder may leave out one or both of these query parameters, so both are
     * optional here.
     */
    const val Company = "company/{companyId}?autoContact={autoContact}&source={source}"
    const val Chat = "chat/{conversationId}"
    const val ChatPickInfo = "chat/{conversationId}/pick_info"
    /**
     * This takes the same four parameters as Search. searchResult() has no default for the
     * keyword, so callers must always pass one.
     */
    const val SearchResult = "search/result?q={q}&type={type}&city_code={city_code}&city_name={city_name}"

    // ── 交易链路 ──
    const val PublishForm = "publish/form?infoType={infoType}&infoId={infoId}"
    /**
     * Both url and title are percent-encoded by webView(). An embedded URL's own ? and & therefore
     * stay inside the url value.
     */
    const val WebView = "webview?url={url}&title={title}"
    const val OrderCreate = "order/create?infoId={infoId}&conversationId={conversationId}&peerUserId={peerUserId}"
    const val OrderPay = "order/{orderNo}/pay"
    const val OrderRefund = "order/{orderNo}/refund?refundId={refundId}"
    /**
     * updatedAt is free text, so orderRefundReject() encodes it, unlike the numeric ids beside it.
     */
    const val OrderRefundReject = "order/{orderNo}/refund/reject?refundId={refundId}&updatedAt={updatedAt}"
    const val OrderRefundDetail = "order/{orderNo}/refund/detail?refundId={refundId}"
    const val OrderRefundEvidence = "order/{orderNo}/refund/evidence?refundId={refundId}"
    const val OrderRefundRejectReturn = "order/{orderNo}/refund/reject-return?refundId={refundId}"

    // ── 收货地址 ──
    const val AddressList = "mine/addresses?select={select}"
    const val AddressEdit = "mine/addresses/edit?addressId={addressId}"

    // ── 报价二级页 ──
    const val QuoteHistory = "quote/history/{priceFuturesId}"

    // ── 地址推荐页 ──
    /** 选择地点页 */
    const val LocationPicker = "location/picker?lat={lat}&lng={lng}"
    const val LocationRecommend = "location_recommend"
    const val RegisterMethod = "mine/register_method"
    const val Protocol = "protocol/{id}"
    const val Payee = "mine/payee"
    const val MyPublish = "mine/my_publish"
    const val Favorites = "mine/favorites"
    const val Feedback = "mine/feedback"
    const val FeedbackSubmit = "mine/feedback/submit"
    const val FeedbackDetail = "mine/feedback/{feedbackId}"
    const val ComplaintSubmit = "complaint/submit?type={type}&id={id}"
    const val OrderSearch = "mine/orders/search?q={q}"
    const val ProfileEdit = "mine/profile_edit"
    const val AccountManagement = "mine/account_management"
    const val BrowseHistory = "mine/browse_history"
    const val Settings = "mine/settings"
    const val Notifications = "mine/notifications"
    const val AddCompany = "mine/add_company"
    const val CompanyInviteDetail = "company/invite/{inviteId}"
    const val EditCompany = "mine/company_edit/{companyId}"
    const val About = "mine/about"
    // ── 隐私与权限页 ──
    const val PrivacyPermissions = "mine/privacy_permissions"
    // ── 切换账号页 ──
    const val SwitchAccount = "mine/switch_account"
    // ── 订单列表 ──
    const val OrderList = "mine/orders?tab={tab}"
    const val BillList = "mine/bills"
    /** 注销账号确认页 */
    const val DeleteAccount = "mine/delete_account"

    const val CrashLog = "debug/crash_log"

    /** 订单详情 */
    const val OrderDetail = "order/{orderNo}?refundId={refundId}"
    // ── 视频播放页 ──
    const val Video = "video?url={url}"

    // ── 路由构建辅助 ──

    fun login(
        intent: String = "default",
        userId: Int = 0
    ): String {
        // An intent that is blank or only whitespace falls back to "default". For example, login("
        // ") gives "login/default".
        val postLoginIntent = intent.trim().ifBlank { "default" }
        // The userId query is added only for positive ids. Both the default 0 and any negative
        // value give a path with no query part.
        return if (userId > 0) {
            "login/$postLoginIntent?userId=$userId"
        } else {
            "login/$postLoginIntent"
        }
    }

    fun detail(infoId: Int, source: String? = null): String {
        // A null source and a whitespace-only source both become empty, and the query is then
        // dropped: detail(5, " ") gives "detail/5". Otherwise the trimmed value is encoded, so
        // detail(5, "a b") gives "detail/5?source=a%20b".
        val normalizedSource = source?.trim().orEmpty()
        return if (normalizedSource.isEmpty()) {
            "detail/$infoId"
        } else {
            "detail/$infoId?source=${Uri.encode(normalizedSource)}"
        }
    }

    /**
     * 构建视频播放路由
     * @param url 视频地址
     */
    fun video(url: String): String {
        val encodedUrl = Uri.encode(url)
        return "video?url=$encodedUrl"
    }

    fun company(
        companyId: Int,
        autoContact: Boolean = false,
        source: String? = null,
    ): String {
        // Only the parameters that are present get collected. autoContact is written only when
        // true, and a false value is left out rather than sent as autoContact=false.
        val query = buildList {
            if (autoContact) add("autoContact=true")
            val normalizedSource = source?.trim().orEmpty()
            if (normalizedSource.isNotEmpty()) {
                add("source=${Uri.encode(normalizedSource)}")
            }
        }
        // The parameters are joined with &, so company(7, true, "feed") gives
        // "company/7?autoContact=true&source=feed". With no parameters the result is just
        // "company/7".
        return if (query.isEmpty()) {
            "company/$companyId"
        } else {
            "company/$companyId?${query.joinToString("&")}"
        }
    }

    fun userProfile(userId: Int): String {
        return "user/profile/$userId"
    }

    fun search(
        q: String = "",
        type: Int = 0,
        cityCode: Long = 0L,
        cityName: String = ""
    ): String {
        // Keyword and city name are encoded, but type and cityCode go in as plain numbers. The
        // defaults give "search?q=&type=0&city_code=0&city_name=".
        val encodedQuery = Uri.encode(q)
        val encodedCityName = Uri.encode(cityName)
        return "search?q=$encodedQuery&type=$type&city_code=$cityCode&city_name=$encodedCityName"
    }

    fun feedbackDetail(feedbackId: Long): String {
        return "mine/feedback/$feedbackId"
    }

    fun complaintSubmit(type: Int, id: String): String {
        // id is a String, not a number, so it is encoded before it goes into the query.
        val encodedId = Uri.encode(id)
        return "complaint/submit?type=$type&id=$encodedId"
    }

    fun chat(conversationId: Long): String {
        return "chat/$conversationId"
    }

    fun chatPickInfo(conversationId: Long): String {
        return "chat/$conversationId/pick_info"
    }

    fun orderList(tab: Int = 0): String {
        return "mine/orders?tab=$tab"
    }

    fun orderSearch(q: String = ""): String {
        // The keyword is encoded. An empty keyword still produces q= so the pattern's query is
        // always present.
        return "mine/orders/search?q=${Uri.encode(q)}"
    }

    fun billList(): String {
        return "mine/bills"
    }

    /**
     * refundId is always written, even at its default of 0, giving for example
     * "order/12?refundId=0".
     */
    fun orderDetail(orderNo: Long, refundId: Long = 0L): String {
        return "order/$orderNo?refundId=$refundId"
    }

    fun orderPay(orderNo: Long): String {
        return "order/$orderNo/pay"
    }

    fun orderRefund(orderNo: Long, refundId: Long = 0L): String {
        return "order/$orderNo/refund?refundId=$refundId"
    }

    fun orderRefundDetail(orderNo: Long, refundId: Long = 0L): String {
        return "order/$orderNo/refund/detail?refundId=$refundId"
    }

    fun orderRefundEvidence(orderNo: Long, refundId: Long = 0L): String {
        return "order/$orderNo/refund/evidence?refundId=$refundId"
    }

    /**
     * An empty updatedAt still produces "updatedAt=" with an empty value.
     */
    fun orderRefundReject(orderNo: Long, refundId: Long = 0L, updatedAt: String = ""): String {
        return "order/$orderNo/refund/reject?refundId=$refundId&updatedAt=${Uri.encode(updatedAt)}"
    }

    fun orderRefundRejectReturn(orderNo: Long, refundId: Long = 0L): String {
        return "order/$orderNo/refund/reject-return?refundId=$refundId"
    }

    /**
     * The defaults for conversationId and peerUserId are written out as 0 and are not left off.
     */
    fun orderCreate(infoId: Int, conversationId: Long = 0L, peerUserId: Int = 0): String {
        return "order/create?infoId=$infoId&conversationId=$conversationId&peerUserId=$peerUserId"
    }

    fun addressList(select: Boolean = false): String {
        // The Boolean becomes 1 or 0 here, unlike company(), where autoContact is the word true or
        // is left out.
        return "mine/addresses?select=${if (select) 1 else 0}"
    }

    fun addressEdit(addressId: Long = 0L): String {
        return "mine/addresses/edit?addressId=$addressId"
    }

    fun searchResult(
        q: String,
        type: Int = 0,
        cityCode: Long = 0L,
        cityName: String = ""
    ): String {
        val encodedKeyword = Uri.encode(q)
        val encodedCityName = Uri.encode(cityName)
        return "search/result?q=$encodedKeyword&type=$type&city_code=$cityCode&city_name=$encodedCityName"
    }

    /**
     * 构建发布表单路由
     * @param infoType 信息类型
     * @param infoId 信息ID
     */
    fun publishForm(infoType: Int, infoId: Int = 0): String {
        // infoId defaults to 0 and is always put in the query.
        return "publish/form?infoType=$infoType&infoId=$infoId"
    }

    fun webView(url: String, title: String = ""): String {
        val encodedUrl = Uri.encode(url)
        val encodedTitle = Uri.encode(title)
        return "webview?url=$encodedUrl&title=$encodedTitle"
    }

    fun protocol(id: Int): String {
        return "protocol/$id"
    }

    fun quoteHistory(priceFuturesId: Int): String {
        return "quote/history/$priceFuturesId"
    }

    fun companyInviteDetail(inviteId: Long): String {
        return "company/invite/$inviteId"
    }

    fun editCompany(companyId: Int): String {
        return "mine/company_edit/$companyId"
    }

    /**
     * 构建选择地点页路由
     * @param latitude 当前纬度（null 表示无初始位置）
     * @param longitude 当前经度（null 表示无初始位置）
     */
    fun locationPicker(latitude: Double? = null, longitude: Double? = null): String {
        // A null coordinate becomes an empty value, so locationPicker() gives
        // "location/picker?lat=&lng=". Double.toString always uses a dot for decimals, so 31.2
        // stays "31.2".
        val lat = latitude?.toString() ?: ""
        val lng = longitude?.toString() ?: ""
        return "location/picker?lat=$lat&lng=$lng"
    }
}
