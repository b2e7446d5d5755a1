/*
 * Declares the app's HTTP API as one Retrofit interface: the annotations define each request's
 * method, path, query, path, header and body parts, and Retrofit turns every call into an HTTP
 * exchange. The parsed JSON comes back inside ApiEnvelope, or as a raw ResponseBody for the
 * mini-program code image. All methods are suspend functions, so callers run them from a
 * coroutine. Because they are suspend functions that return a body type rather than Response,
 * Retrofit throws HttpException on a non-2xx status. List endpoints page with since_id, before_id
 * or page cursors. Writes that must not run twice take an Idempotency-Key header, and two edit
 * calls can also send If-Match.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {

    /** 小程序码图片，以流形式返回。 */
    @GET("/share/wxacode")
    @Streaming
    suspend fun shareWxacode(
        @Query("page") page: String,
        @Query("scene") scene: String,
    ): ResponseBody
    // ── 短信 ──
    @POST("/sms/send")
    suspend fun sendSmsCode(@Body body: SmsSendRequest): ApiEnvelope<JsonObject>

    // ── 短信登录登出 ──
    @POST("/auth/sms/login")
    suspend fun smsLogin(@Body body: SmsLoginRequest): ApiEnvelope<JsonElement>

    /**
     * The default argument sends a freshly constructed LogoutRequest, so a body is posted even
     * when the caller passes none.
     */
    @POST("/auth/logout")
    suspend fun logout(@Body body: LogoutRequest = LogoutRequest()): ApiEnvelope<JsonObject>

    /**
     * Like the login calls, this decodes the envelope data as JsonElement, which accepts any JSON
     * shape; the JsonObject endpoints fail to decode if the server's data is not an object.
     */
    @POST("/auth/token/refresh")
    suspend fun refreshToken(@Body body: TokenRefreshRequest): ApiEnvelope<JsonElement>

    // ── 一键登录 ──
    @POST("/auth/phone/one_click")
    suspend fun phoneOneClickLogin(@Body body: PhoneOneClickLoginRequest): ApiEnvelope<JsonElement>

    /**
     * Returns JsonObject, unlike the login calls, so a non-object data value here fails
     * deserialization.
     */
    @POST("/auth/phone/verify")
    suspend fun verifyPhone(@Body body: PhoneVerifyRequest): ApiEnvelope<JsonObject>

    // ── 手机号 → 绑定账号 ──
    /**
     * 查某手机号下已绑定的账号列表（多账号候选，供选择登录/注册）。
     */
    @GET("/auth/phone_accounts")
    suspend fun phoneAccounts(
        @Query("phone") phone: String? = null,
        @Query("code") code: String? = null,
    ): ApiEnvelope<PhoneAccountsData>

    /**
     * 在手机号下新建账号。
     */
    @POST("/auth/phone_accounts/create")
    suspend fun createPhoneAccount(@Body body: CreatePhoneAccountRequest): ApiEnvelope<JsonElement>

    /**
     * 查当前登录账号的手机号账号列表（需登录）。
     */
    @GET("/auth/phone_accounts/mine")
    suspend fun phoneAccountsMine(): ApiEnvelope<PhoneAccountsData>

    // ── OAuth ──
    @POST("/auth/wechat_open/login")
    suspend fun wechatLogin(@Body body: WeChatLoginRequest): ApiEnvelope<JsonElement>

    /**
     * Reuses WeChatLoginRequest, the same body type wechatLogin posts, but targets the bind path
     * and decodes data as JsonObject.
     */
    @POST("/auth/wechat/bind")
    suspend fun wechatBind(@Body body: WeChatLoginRequest): ApiEnvelope<JsonObject>

    /**
     * Sends no body; the server has to work out which account to unbind from the request itself,
     * such as its auth headers.
     */
    @POST("/auth/wechat/unbind")
    suspend fun wechatUnbind(): ApiEnvelope<JsonObject>

    /**
     * Mirrors wechatLogin: a login body posted and the data kept as a raw JsonElement for the
     * caller to decode.
     */
    @POST("/auth/qq/login")
    suspend fun qqLogin(@Body body: QQLoginRequest): ApiEnvelope<JsonElement>

    /**
     * Reuses QQLoginRequest as the bind body, matching the wechatBind pattern.
     */
    @POST("/auth/qq/bind")
    suspend fun qqBind(@Body body: QQLoginRequest): ApiEnvelope<JsonObject>

    /**
     * A bodyless POST like wechatUnbind.
     */
    @POST("/auth/qq/unbind")
    suspend fun qqUnbind(): ApiEnvelope<JsonObject>

    // ── 行为埋点上报 ──
    @POST("/behavior")
    suspend fun reportBehavior(@Body body: BehaviorBatchRequest): ApiEnvelope<JsonObject>

    // ── 信息列表（最新 / 猜你喜欢）──
    @GET("/info/list")
    suspend fun infoList(
        @Query("type") type: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("cate_id") cateId: Int? = null,
    ): ApiEnvelope<InfoListData>

    /**
     * Takes the same parameters as infoList and returns the same InfoListData type, so the two
     * calls differ only in path and can share paging code.
     */
    @GET("/info/list/recommend")
    suspend fun infoListRecommend(
        @Query("type") type: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("cate_id") cateId: Int? = null,
    ): ApiEnvelope<InfoListData>

    /**
     * The Int id is written into the path as its decimal string.
     */
    @GET("/info/{id}")
    suspend fun infoDetail(@Path("id") id: Int): ApiEnvelope<InfoDetailData>

    /**
     * Posts one browse record; the envelope data is decoded as JsonObject and nothing typed comes
     * back.
     */
    @POST("/user/BrowseHistory")
    suspend fun recordBrowseHistory(@Body body: BrowseHistoryBody): ApiEnvelope<JsonObject>

    /**
     * Cursor paging: sinceId is omitted on the first call, and each filter that is null is dropped
     * from the query.
     */
    @GET("/user/BrowseHistory/list")
    suspend fun browseHistoryList(
        @Query("since_id") sinceId: String? = null,
        @Query("browse_type") browseType: Int? = null,
        @Query("info_type") infoType: Int? = null,
    ): ApiEnvelope<BrowseHistoryListData>

    /**
     * browseType is required here, so every clear request names one browse type and the query is
     * never empty.
     */
    @DELETE("/user/BrowseHistory")
    suspend fun clearBrowseHistory(@Query("browse_type") browseType: Int): ApiEnvelope<JsonObject>

    /**
     * Unlike the other info lists, this decodes into IndexInformationBlock, so its result cannot
     * be fed to code that expects InfoListData.
     */
    @GET("/info/list/local")
    suspend fun getLocalInfoList(
        @Query("city_code") cityCode: Long? = null,
        @Query("city_name") cityName: String? = null,
        @Query("since_id") sinceId: String? = null,
        @Query("type") type: Int? = null,
    ): ApiEnvelope<IndexInformationBlock>

    // ── User Profile ──
    @PUT("/user/Profile/edit")
    suspend fun editUserProfile(
        @Body body: ProfileEditBody,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Header("If-Match") ifMatch: String? = null,
    ): ApiEnvelope<JsonObject>

    /**
     * The typed profile read; the company variant below returns unparsed JSON instead.
     */
    @GET("/user/Profile")
    suspend fun userProfile(): ApiEnvelope<UserCompanyProfile>

    /**
     * Data comes back as JsonElement, so the caller must decode the company profile itself.
     */
    @GET("/user/Profile_company")
    suspend fun userProfileCompany(): ApiEnvelope<JsonElement>

    /**
     * A bodyless DELETE; the account it acts on is not named in the request.
     */
    @DELETE("/user/account")
    suspend fun deleteAccount(): ApiEnvelope<JsonObject>

    // ── 对外可见主页——按 userId 查看他人主页 ──
    @GET("/profile/{userId}")
    suspend fun userProfileById(@Path("userId") userId: Int): ApiEnvelope<UserProfilePageData>

    /**
     * Shares the /profile/{userId} prefix with userProfileById but decodes a separate snapshot
     * type.
     */
    @GET("/profile/{userId}/snapshot")
    suspend fun userSnapshot(@Path("userId") userId: Int): ApiEnvelope<UserSnapshotData>

    /**
     * Same since_id and type paging pair as companyInfos, with the same InfoListData result.
     */
    @GET("/profile/{userId}/infos")
    suspend fun userProfileInfos(
        @Path("userId") userId: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("type") type: Int? = null,
    ): ApiEnvelope<InfoListData>

    // 我的收藏
    @GET("/user/Favorite/list")
    suspend fun favoriteCompanyList(
        @Query("favorite_type") favoriteType: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("keyword") keyword: String? = null,
    ): ApiEnvelope<FavoriteCompanyListData>

    /**
     * Sends exactly the same request as favoriteCompanyList and favoriteUserList; only the
     * declared result type differs. The favoriteType passed must make the server return data in
     * the FavoriteInfoListData shape, or decoding fails.
     */
    @GET("/user/Favorite/list")
    suspend fun favoriteInfoList(
        @Query("favorite_type") favoriteType: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("keyword") keyword: String? = null,
    ): ApiEnvelope<FavoriteInfoListData>

    /**
     * Same path and query as the two favorite lists above; only FavoriteUserListData decoding sets
     * it apart, so the favoriteType must match that shape.
     */
    @GET("/user/Favorite/list")
    suspend fun favoriteUserList(
        @Query("favorite_type") favoriteType: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("keyword") keyword: String? = null,
    ): ApiEnvelope<FavoriteUserListData>

    // ── 投诉 / 反馈 ──
    @POST("/user/complaint")
    suspend fun submitComplaint(
        @Body body: ComplaintSubmitBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<ComplaintSubmitResult>

    /**
     * Like submitComplaint, a retry of the same submission should resend the same Idempotency-Key
     * so the server can tell it apart from a new one.
     */
    @POST("/user/feedback")
    suspend fun submitFeedback(
        @Body body: FeedbackSubmitBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<FeedbackSubmitResult>

    /**
     * Uses page numbers rather than a cursor: page starts at 1 and pageSize defaults to 20, so a
     * call with no arguments asks for page=1&page_size=20.
     */
    @GET("/user/feedback")
    suspend fun feedbackList(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<FeedbackPageData>

    // 反馈详情
    @GET("/user/feedback/{id}")
    suspend fun feedbackDetail(@Path("id") id: Long): ApiEnvelope<FeedbackItem>

    @HTTP(method = "DELETE", path = "/user/Favorite", hasBody = true)
    suspend fun removeFavorite(@Body body: FavoriteBody): ApiEnvelope<JsonObject>

    /**
     * Posts the same FavoriteBody type that removeFavorite sends, so one body value can drive both
     * add and remove.
     */
    @POST("/user/Favorite")
    suspend fun addFavorite(@Body body: FavoriteBody): ApiEnvelope<JsonObject>

    @HTTP(method = "DELETE", path = "/user/Favorite/batch", hasBody = true)
    suspend fun batchDeleteFavorites(@Body body: BatchFavoriteBody): ApiEnvelope<JsonObject>

    // ── 行情 ──
    @GET("/quote/index")
    suspend fun quoteIndex(
        @Query("id") id: String? = null,
        @Query("since_id") sinceId: String? = null,
    ): ApiEnvelope<QuotePageData>

    /**
     * Unlike quoteIndex, id is required here; both calls return QuotePageData.
     */
    @GET("/quote/list")
    suspend fun quoteList(
        @Query("id") id: String,
        @Query("since_id") sinceId: String? = null,
    ): ApiEnvelope<QuotePageData>

    /**
     * months defaults to 1, so calling with only priceFuturesId sends months=1.
     */
    @GET("/quote/history")
    suspend fun quoteHistory(
        @Query("price_futures_id") priceFuturesId: Int,
        @Query("months") months: Int = 1,
    ): ApiEnvelope<QuoteHistoryData>

    // ── 公司 ──
    @GET("/Company/list")
    suspend fun companyList(
        @Query("since_id") sinceId: String? = null,
        @Query("type") type: Int? = null,
        @Query("region") region: String? = null,
        @Query("city_name") cityName: String? = null,
    ): ApiEnvelope<CompanyListData>

    /**
     * Company ids are Int on these public endpoints but Long on the /company/mine and invite
     * endpoints, so callers moving between them must convert.
     */
    @GET("/company/{id}")
    suspend fun companyDetail(@Path("id") id: Int): ApiEnvelope<CompanyDetailData>

    /**
     * Paged like userProfileInfos: sinceId and type are optional, and the result is InfoListData.
     */
    @GET("/company/{id}/infos")
    suspend fun companyInfos(
        @Path("id") id: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("type") type: Int? = null,
    ): ApiEnvelope<InfoListData>

    /**
     * Takes no parameters; the data is decoded as CompanyTypeJobTitleData.
     */
    @GET("/company/type_jobtitle")
    suspend fun companyTypeJobTitle(): ApiEnvelope<CompanyTypeJobTitleData>

    // 我的公司
    @GET("/company/mine")
    suspend fun myCompanies(): ApiEnvelope<List<MyCompanyItem>>

    /**
     * Posts to the same path that myCompanies reads with GET.
     */
    @POST("/company/mine")
    suspend fun createMyCompany(@Body body: CreateMyCompanyBody): ApiEnvelope<CreateMyCompanyResult>

    /** 公司邀请详情（邀请卡数据） */
    @GET("/company/invites/{inviteId}")
    suspend fun companyInvite(
        @Path("inviteId") inviteId: Long,
    ): ApiEnvelope<CompanyInviteCardData>

    /** 响应公司邀请，返回更新后的邀请卡 */
    @POST("/company/invites/{inviteId}/respond")
    suspend fun respondCompanyInvite(
        @Path("inviteId") inviteId: Long,
        @Body body: RespondCompanyInviteBody,
    ): ApiEnvelope<CompanyInviteCardData>

    /**
     * The companyId is a Long path value; the invite id in the result can then be used with
     * companyInvite and respondCompanyInvite.
     */
    @POST("/company/{companyId}/invites")
    suspend fun createCompanyInvite(
        @Path("companyId") companyId: Long,
        @Body body: CreateCompanyInviteBody,
    ): ApiEnvelope<CreateCompanyInviteResult>

    /**
     * The company to make default travels in the body, not in the path.
     */
    @PUT("/company/mine/default")
    suspend fun setDefaultCompany(@Body body: SetDefaultCompanyBody): ApiEnvelope<JsonObject>

    /**
     * Shares its path with myCompanyForEdit and deleteMyCompany; only the HTTP method (GET, PUT or
     * DELETE) tells the three apart.
     */
    @PUT("/company/mine/{companyId}")
    suspend fun updateMyCompany(
        @Path("companyId") companyId: Long,
        @Body body: UpdateMyCompanyBody,
    ): ApiEnvelope<UpdateMyCompanyResult>

    /**
     * Sends DELETE on the company path itself.
     */
    @DELETE("/company/mine/{companyId}")
    suspend fun deleteMyCompany(@Path("companyId") companyId: Long): ApiEnvelope<MyCompanyActionResult>

    /**
     * Sends DELETE on the /member sub-path rather than on the company path used by
     * deleteMyCompany; both return MyCompanyActionResult.
     */
    @DELETE("/company/mine/{companyId}/member")
    suspend fun unbindMyCompany(@Path("companyId") companyId: Long): ApiEnvelope<MyCompanyActionResult>

    /**
     * The GET counterpart of updateMyCompany on the same path.
     */
    @GET("/company/mine/{companyId}")
    suspend fun myCompanyForEdit(@Path("companyId") companyId: Long): ApiEnvelope<MyCompanyEditData>

    /**
     * Int id, like companyDetail, not the Long used for owned companies.
     */
    @GET("/company/{id}/snapshot")
    suspend fun companySnapshot(@Path("id") id: Int): ApiEnvelope<CompanySnapshotData>

    /**
     * Keyed by a user id even though the path sits under /info.
     */
    @GET("/info/phone/{userId}")
    suspend fun infoPhone(@Path("userId") userId: Int): ApiEnvelope<InfoPhoneData>

    // ── 聊天 ──
    @POST("/chat/want")
    suspend fun chatWant(@Body body: ChatWantRequest): ApiEnvelope<ChatWantResult>

    /**
     * Pages backwards with a Long before_id instead of since_id; leave it null for the first page,
     * and pageSize defaults to 20.
     */
    @GET("/chat/conversations")
    suspend fun chatConversations(
        @Query("before_id") beforeId: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<ChatConversationListData>

    /**
     * The Kotlin parameter is named conversationId but is bound to the {id} placeholder.
     */
    @GET("/chat/conversations/{id}")
    suspend fun chatConversation(@Path("id") conversationId: Long): ApiEnvelope<ChatConversationItem>

    /**
     * Same before_id paging as chatConversations, but pageSize defaults to 30.
     */
    @GET("/chat/conversations/{id}/messages")
    suspend fun chatMessages(
        @Path("id") conversationId: Long,
        @Query("before_id") beforeId: Long? = null,
        @Query("page_size") pageSize: Int = 30,
    ): ApiEnvelope<ChatMessageListData>

    /**
     * Returns the created message as a ChatMessageItem.
     */
    @POST("/chat/conversations/{id}/messages")
    suspend fun chatSend(
        @Path("id") conversationId: Long,
        @Body body: ChatSendBody,
    ): ApiEnvelope<ChatMessageItem>

    /**
     * Both ids are needed: the conversation id fills {id} and the message id fills {messageId};
     * the result is the message after recall.
     */
    @POST("/chat/conversations/{id}/messages/{messageId}/recall")
    suspend fun chatRecall(
        @Path("id") conversationId: Long,
        @Path("messageId") messageId: Long,
    ): ApiEnvelope<ChatMessageItem>

    /**
     * Bodyless POST that acts on the whole conversation named in the path.
     */
    @POST("/chat/conversations/{id}/read")
    suspend fun chatRead(@Path("id") conversationId: Long): ApiEnvelope<JsonObject>

    /**
     * Bodyless POST on the conversation path, like chatRead.
     */
    @POST("/chat/conversations/{id}/unwatch")
    suspend fun chatUnwatch(@Path("id") conversationId: Long): ApiEnvelope<JsonObject>

    /**
     * DELETE on the same path that chatConversation reads with GET.
     */
    @DELETE("/chat/conversations/{id}")
    suspend fun chatDeleteConversation(@Path("id") conversationId: Long): ApiEnvelope<JsonObject>

    /**
     * @deprecated 红点合并到 [messageUnreadCount]（返回 message_count + chat_count 合计）。
     */
    @Deprecated("Use messageUnreadCount() which returns message_count + chat_count")
    @GET("/chat/unread_count")
    suspend fun chatUnreadCount(): ApiEnvelope<ChatUnreadData>

    // ── 消息 ──
    @GET("/message/list")
    suspend fun messageList(@Query("since_id") sinceId: String? = null): ApiEnvelope<JsonElement>

    /**
     * Per the deprecation note on chatUnreadCount, this count already includes chat messages.
     */
    @GET("/message/unread_count")
    suspend fun messageUnreadCount(): ApiEnvelope<MessageUnreadData>

    /**
     * The messages to mark travel in MessageReadBody, not in the URL.
     */
    @POST("/message/read")
    suspend fun markMessagesRead(@Body body: MessageReadBody): ApiEnvelope<JsonObject>

    /**
     * Reads the settings in the same type updateMessagePushSettings sends.
     */
    @GET("/message/push_settings")
    suspend fun getMessagePushSettings(): ApiEnvelope<MessagePushSettings>

    /**
     * Sends the full MessagePushSettings object and decodes the stored settings from the reply in
     * the same type.
     */
    @PUT("/message/push_settings")
    suspend fun updateMessagePushSettings(@Body body: MessagePushSettings): ApiEnvelope<MessagePushSettings>

    // ── 设备（推送令牌）──
    @POST("/device/push_token")
    suspend fun registerPushToken(@Body body: PushTokenBody): ApiEnvelope<JsonObject>

    // ── 客户端崩溃上报 ──
    @POST("/client/crash")
    suspend fun reportCrash(@Body body: ClientCrashReportRequest): ApiEnvelope<JsonObject>

    // ── 对外分享 ──
    @GET("/share/urllink")
    suspend fun shareUrlLink(
        @Query("page") page: String,
        @Query("query") query: String,
    ): ApiEnvelope<ShareUrlLinkData>

    // ── 应用配置 ──
    @GET("/config")
    suspend fun appConfig(): ApiEnvelope<AppConfigData>

    /** 按 key 查询设置项。 */
    @GET("/setting")
    suspend fun setting(@Query("key") key: String): ApiEnvelope<JsonElement>

    // ── 地区（/region）──
    @GET("/region/search")
    suspend fun searchRegion(@Query("name") name: String): ApiEnvelope<List<RegionItem>>

    /** @param code 上级地区编码。 */
    @GET("/region")
    suspend fun regionList(
        @Query("code") code: Long? = null,
    ): ApiEnvelope<List<RegionItem>>

    // ── 登录页图片（/auth/page_assets）──
    /**
     * 打开登录页时单独调用获取。
     */
    @GET("/auth/page_assets")
    suspend fun loginPageAssets(): ApiEnvelope<LoginPageAssets>

    /** 按 id 获取协议正文。 */
    @GET("/auth/protocol/{id}")
    suspend fun protocol(@Path("id") id: Int): ApiEnvelope<ProtocolDetail>

    // ── 搜索 ──
    @GET("/search/hot_search")
    suspend fun hotSearch(): ApiEnvelope<List<String>>

    /**
     * Results come back as raw JsonElement, so the caller decodes them; every filter except q is
     * dropped from the URL when null.
     */
    @GET("/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("type") type: Int? = null,
        @Query("since_id") sinceId: String? = null,
        @Query("city_code") cityCode: Long? = null,
    ): ApiEnvelope<JsonElement>

    /**
     * With keyword null the query string is empty.
     */
    @GET("/user/search")
    suspend fun searchUsers(
        @Query("keyword") keyword: String? = null,
    ): ApiEnvelope<List<UserSearchResultItem>>

    // ── 首页 ──
    @GET("/index")
    suspend fun index(
        @Query("category_id") categoryId: Int? = null,
        @Query("recommend") recommend: Int? = null,
        @Query("info_type") infoType: Int? = null,
        @Query("since_id") sinceId: String? = null,
    ): ApiEnvelope<IndexPageData>

    // ── 分类树 ──
    @GET("/category")
    suspend fun categoryTree(): ApiEnvelope<List<CategoryNode>>

    // ── 我的发布 ──
    @GET("/user/publish_info/list/my")
    suspend fun myPublishList(
        @Query("since_id") sinceId: String? = null,
        @Query("status") status: Int? = null,
        @Query("keyword") keyword: String? = null,
        @Query("info_type") infoType: Int? = null,
        @Query("category_id") categoryId: Int? = null,
        @Query("company_id") companyId: Int? = null,
    ): ApiEnvelope<MyPublishListData>

    /**
     * Data is a bare list, not a wrapper object.
     */
    @GET("/user/publish_info/categories/my")
    suspend fun myPublishCategories(): ApiEnvelope<List<MyPublishCategoryItem>>

    /**
     * Unlike the list, the detail is untyped JsonElement that the caller parses.
     */
    @GET("/user/publish_info/{id}")
    suspend fun myPublishDetail(@Path("id") id: Int): ApiEnvelope<JsonElement>

    /**
     * Takes the same filters as myPublishList except company_id, and yields the same
     * MyPublishListData.
     */
    @GET("/user/publish_info/list/user/{userId}")
    suspend fun userPublishList(
        @Path("userId") userId: Int,
        @Query("since_id") sinceId: String? = null,
        @Query("status") status: Int? = null,
        @Query("keyword") keyword: String? = null,
        @Query("info_type") infoType: Int? = null,
        @Query("category_id") categoryId: Int? = null,
    ): ApiEnvelope<MyPublishListData>

    /**
     * A retry of one publish should reuse its Idempotency-Key so the server can drop the
     * duplicate.
     */
    @POST("/user/publish_info")
    suspend fun publishInfo(
        @Body body: PublishInfoBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<JsonObject>

    /**
     * When ifMatch is non-null the server is asked, per standard HTTP, to apply the update only if
     * the record still matches that tag; when it is null Retrofit sends no If-Match header at all.
     */
    @PUT("/user/publish_info/{id}")
    suspend fun updatePublishInfo(
        @Path("id") id: Int,
        @Body body: PublishInfoBody,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Header("If-Match") ifMatch: String? = null,
    ): ApiEnvelope<JsonObject>

    /**
     * Has no idempotency key, unlike publish and update.
     */
    @DELETE("/user/publish_info/{id}")
    suspend fun deleteMyPublish(@Path("id") id: Int): ApiEnvelope<JsonObject>

    // ── 收货地址 ──
    @GET("/address/list")
    suspend fun addressList(): ApiEnvelope<UserAddressListData>

    /**
     * Returns the stored address as UserAddressData.
     */
    @POST("/address")
    suspend fun addressCreate(
        @Body body: UserAddressWriteBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<UserAddressData>

    /**
     * Needs both the path addressId and a fresh-or-retried Idempotency-Key.
     */
    @PUT("/address/{addressId}")
    suspend fun addressUpdate(
        @Path("addressId") addressId: Long,
        @Body body: UserAddressWriteBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<UserAddressData>

    /**
     * DELETE with no body; the data is decoded as JsonObject.
     */
    @DELETE("/address/{addressId}")
    suspend fun addressDelete(@Path("addressId") addressId: Long): ApiEnvelope<JsonObject>

    /**
     * A bodyless POST that returns the updated address.
     */
    @POST("/address/{addressId}/default")
    suspend fun addressSetDefault(@Path("addressId") addressId: Long): ApiEnvelope<UserAddressData>

    // ── 收款账号 ──
    @GET("/payee")
    suspend fun payeeList(): ApiEnvelope<UserPayeeListData>

    /**
     * Binding is keyed, so a repeated tap resent with the same key can be recognised.
     */
    @POST("/payee/alipay")
    suspend fun payeeBindAlipay(
        @Body body: UserPayeeAlipayBindBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<UserPayeeData>

    /**
     * Same shape as the Alipay bind, with its own body type.
     */
    @POST("/payee/wechat")
    suspend fun payeeBindWechat(
        @Body body: UserPayeeWechatBindBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<UserPayeeData>

    // ── 订单 ──
    @POST("/order")
    suspend fun orderCreate(
        @Body body: TradeOrderCreateBody,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiEnvelope<TradeOrderData>

    /**
     * infoId is required; conversationId and peerUserId are optional and dropped from the query
     * when null.
     */
    @GET("/order/prepare")
    suspend fun orderPrepare(
        @Query("info_id") infoId: Int,
        @Query("conversation_id") conversationId: Long? = null,
        @Query("peer_user_id") peerUserId: Int? = null,
    ): ApiEnvelope<TradeOrderPrepareData>

    /**
     * role and status are free strings, not Ints like the other filters; paging is by before_id
     * with 20 per page by default.
     */
    @GET("/order/list")
    suspend fun orderList(
        @Query("role") role: String? = null,
        @Query("status") status: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("before_id") beforeId: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<TradeOrderListData>

    /**
     * No parameters; returns TradeOrderCountsData.
     */
    @GET("/order/counts")
    suspend fun orderCounts(): ApiEnvelope<TradeOrderCountsData>

    /**
     * Same before_id and page_size paging as orderList; direction is omitted when null.
     */
    @GET("/order/bills")
    suspend fun orderBills(
        @Query("direction") direction: String? = null,
        @Query("before_id") beforeId: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<UserBillListData>

    /**
     * orderNo is a Long placed in the path.
     */
    @GET("/order/{orderNo}")
    suspend fun orderDetail(@Path("orderNo") orderNo: Long): ApiEnvelope<TradeOrderData>

    /**
     * Bodyless and without an idempotency key; returns the order after the call.
     */
    @POST("/order/{orderNo}/cancel")
    suspend fun orderCancel(@Path("orderNo") orderNo: Long): ApiEnvelope<TradeOrderData>

    /**
     * Unlike cancel, confirm carries a TradeOrderConfirmBody.
     */
    @POST("/order/{orderNo}/confirm")
    suspend fun orderConfirm(
        @Path("orderNo") orderNo: Long,
        @Body body: TradeOrderConfirmBody,
    ): ApiEnvelope<TradeOrderData>

    /**
     * 按订单打开与对方的聊天会话。
     */
    @POST("/order/{orderNo}/chat")
    suspend fun orderContactChat(
        @Path("orderNo") orderNo: Long,
    ): ApiEnvelope<ChatWantResult>

    /**
     * Only this order call returns untyped JsonObject data instead of TradeOrderData.
     */
    @DELETE("/order/{orderNo}")
    suspend fun orderDelete(@Path("orderNo") orderNo: Long): ApiEnvelope<JsonObject>

    /**
     * Returns TradePayPrepareData, not the order, so the caller has to re-read the order
     * afterwards, for example with orderPaySync or orderDetail.
     */
    @POST("/order/{orderNo}/pay")
    suspend fun orderPay(
        @Path("orderNo") orderNo: Long,
        @Body body: TradeOrderPayBody,
    ): ApiEnvelope<TradePayPrepareData>

    /**
     * Bodyless POST that returns the order as TradeOrderData.
     */
    @POST("/order/{orderNo}/pay/sync")
    suspend fun orderPaySync(@Path("orderNo") orderNo: Long): ApiEnvelope<TradeOrderData>

    /**
     * The shipping details go in TradeOrderShipBody.
     */
    @POST("/order/{orderNo}/ship")
    suspend fun orderShip(
        @Path("orderNo") orderNo: Long,
        @Body body: TradeOrderShipBody,
    ): ApiEnvelope<TradeOrderData>

    /**
     * Bodyless, like cancel.
     */
    @POST("/order/{orderNo}/confirm_receipt")
    suspend fun orderConfirmReceipt(@Path("orderNo") orderNo: Long): ApiEnvelope<TradeOrderData>

    /**
     * Refund writes carry an Idempotency-Key; one key per refund attempt, reused on retry, keeps a
     * resend from opening a second refund.
     */
    @POST("/order/{orderNo}/refund")
    suspend fun orderRefund(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundBody, @Header("Idempotency-Key") idempotencyKey: String): ApiEnvelope<TradeOrderData>

    /**
     * Takes no parameters, so it does not depend on any order.
     */
    @GET("/order/refund/options")
    suspend fun orderRefundOptions(): ApiEnvelope<TradeOrderRefundOptionsData>

    /**
     * Lists refunds for one order, while orderRefundDetail addresses a single refund by its own
     * refundId.
     */
    @GET("/order/{orderNo}/refunds")
    suspend fun orderRefunds(@Path("orderNo") orderNo: Long): ApiEnvelope<TradeOrderRefundListData>

    /**
     * Takes a refundId rather than an orderNo, yet decodes TradeOrderData.
     */
    @GET("/order/refunds/{refundId}")
    suspend fun orderRefundDetail(@Path("refundId") refundId: Long): ApiEnvelope<TradeOrderData>

    /**
     * The only refund write here without an Idempotency-Key.
     */
    @POST("/order/{orderNo}/refund/cancel")
    suspend fun orderCancelRefund(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundCancelBody): ApiEnvelope<TradeOrderData>

    /**
     * Reuses TradeOrderRefundBody from orderRefund, on a different path.
     */
    @POST("/order/{orderNo}/refund/update")
    suspend fun orderUpdateRefund(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundBody, @Header("Idempotency-Key") idempotencyKey: String): ApiEnvelope<TradeOrderData>

    /**
     * Evidence posts need a key too, so resending the same upload does not add it twice.
     */
    @POST("/order/{orderNo}/refund/evidence")
    suspend fun orderRefundEvidence(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundEvidenceBody, @Header("Idempotency-Key") idempotencyKey: String): ApiEnvelope<TradeOrderData>

    /**
     * Each refund step below has its own body type but the same Idempotency-Key rule and the same
     * TradeOrderData result.
     */
    @POST("/order/{orderNo}/refund/decide")
    suspend fun orderDecideRefund(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundDecideBody, @Header("Idempotency-Key") idempotencyKey: String): ApiEnvelope<TradeOrderData>

    /**
     * The path uses a hyphen (reject-return), unlike the underscore in confirm_receipt.
     */
    @POST("/order/{orderNo}/refund/reject-return")
    suspend fun orderRejectRefundReturn(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundRejectReturnBody, @Header("Idempotency-Key") idempotencyKey: String): ApiEnvelope<TradeOrderData>

    /**
     * Hyphenated like reject-return; the body type is TradeOrderRefundConfirmReturnBody.
     */
    @POST("/order/{orderNo}/refund/confirm-return")
    suspend fun orderConfirmRefundReturn(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundConfirmReturnBody, @Header("Idempotency-Key") idempotencyKey: String): ApiEnvelope<TradeOrderData>

    /**
     * Same signature pattern as the other refund steps: orderNo in the path, a typed body and an
     * Idempotency-Key.
     */
    @POST("/order/{orderNo}/refund/intervene")
    suspend fun orderRefundIntervene(@Path("orderNo") orderNo: Long, @Body body: TradeOrderRefundInterveneBody, @Header("Idempotency-Key") idempotencyKey: String): ApiEnvelope<TradeOrderData>
}
