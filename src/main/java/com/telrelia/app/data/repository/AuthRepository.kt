/*
 * Validates and sends the SMS-code and phone-change requests for the account, turning Retrofit
 * HTTP failures into API exceptions with a fallback message. Every method trims and checks its
 * input first. When MockAuth is enabled, sendSmsCode sends nothing, while verifyOldPhone and
 * changePhone accept only MOCK_SMS_CODE. changePhone then calls syncActiveAccountProfile with the
 * new number.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.ApiEnvelope
import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.CreatePhoneAccountRequest
import com.telrelia.app.data.api.LoginPageAssets
import com.telrelia.app.data.api.LoginTokenParser
import com.telrelia.app.data.api.LogoutRequest
import com.telrelia.app.data.api.PhoneAccountItem
import com.telrelia.app.data.api.PhoneAccountsData
import com.telrelia.app.data.api.PhoneOneClickLoginRequest
import com.telrelia.app.data.api.PhoneVerifyRequest
import com.telrelia.app.data.api.ProtocolDetail
import com.telrelia.app.data.api.QQLoginRequest
import com.telrelia.app.data.api.SmsLoginRequest
import com.telrelia.app.data.api.SmsSendRequest
import com.telrelia.app.data.api.WeChatLoginRequest
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.api.toAuthTokens
import com.telrelia.app.data.chat.ChatRealtimeClient
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.AuthTokens
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.local.TokenStore
import com.telrelia.app.jpush.JPushHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * The client defaults to the app-wide instance but can be passed in, while the three stores always
 * come from the app instance.
 */
class AuthRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {
    private val tokenStore: TokenStore = TelreliaApp.instance.tokenStore
    private val accountStore: AccountStore = TelreliaApp.instance.accountStore
    private val messageStore: MessageStore = TelreliaApp.instance.messageStore

    suspend fun sendSmsCode(phone: String, type: String? = null) {
        val trimmedPhone = phone.trim()
        // The input must be exactly 11 digits starting with 1 after trimming, so " 13800138000 "
        // passes and "12345" throws IllegalArgumentException.
        require(trimmedPhone.matches(Regex("^1\\d{10}$"))) { "请输入正确的手机号" }
        // Mock mode still runs the phone check above but makes no network call.
        if (MockAuth.enabled()) return

        try {
            // A null or blank type builds a request without a type, and " login " is sent as
            // "login".
            val body = type?.trim()?.takeIf { it.isNotBlank() }
                ?.let { SmsSendRequest(phone = trimmedPhone, type = it) }
                ?: SmsSendRequest(phone = trimmedPhone)
            val response = api.service.sendSmsCode(body)
            api.unwrapSuccess(response)
        } catch (e: HttpException) {
            // Only HttpException is converted; any other exception propagates unchanged.
            throw e.toApiException("验证码发送失败")
        }
    }

    suspend fun verifyOldPhone(code: String) {
        val trimmedCode = code.trim()
        // Only the length is checked, so "abcd" passes here.
        require(trimmedCode.length >= 4) { "请输入验证码" }
        if (MockAuth.enabled()) {
            // check throws IllegalStateException, unlike the IllegalArgumentException that require
            // throws for bad input.
            check(trimmedCode == MOCK_SMS_CODE) { "验证码错误，联调环境请使用 123456" }
            return
        }

        try {
            // This uses "unbind_phone" with no new number, while changePhone sends "bind_phone"
            // plus the new number.
            val response = api.service.verifyPhone(
                PhoneVerifyRequest(
                    code = trimmedCode,
                    type = "unbind_phone",
                ),
            )
            api.unwrapSuccess(response)
        } catch (e: HttpException) {
            throw e.toApiException("原手机验证失败")
        }
    }

    suspend fun changePhone(newPhone: String, code: String) {
        val trimmedPhone = newPhone.trim()
        val trimmedCode = code.trim()
        require(trimmedPhone.matches(Regex("^1\\d{10}$"))) { "请输入正确的手机号" }
        require(trimmedCode.length >= 4) { "请输入验证码" }
        if (MockAuth.enabled()) {
            // There is no return here, so mock mode also falls through to the profile sync.
            check(trimmedCode == MOCK_SMS_CODE) { "验证码错误，联调环境请使用 123456" }
        } else {
            try {
                val response = api.service.verifyPhone(
                    PhoneVerifyRequest(
                        code = trimmedCode,
                        type = "bind_phone",
                        phone = trimmedPhone,
                    ),
                )
                api.unwrapSuccess(response)
            } catch (e: HttpException) {
                throw e.toApiException("更换手机号失败")
            }
        }
        // A failed profile sync does not fail the phone change.
        runCatching {
            syncActiveAccountProfile(subtitle = "手机号：$trimmedPhone")
        }
    }

    /*
     * Logs a user in with a phone number and SMS code, either through the backend or, when MockAuth is
     * enabled, by building a local session. Both paths first trim and validate the input, then store
     * the session and the account details.
     */
    /** 手机号 + 验证码登录：校验输入，调用后端或走联调模拟登录，然后保存新会话。 */
    suspend fun smsLogin(phone: String, code: String, userId: Int?, hintName: String? = null): String {
        val p = phone.trim()
        val c = code.trim()
        // The phone must be 11 digits starting with 1, e.g. "13800001234"; require throws
        // IllegalArgumentException carrying the message.
        require(p.matches(Regex("^1\\d{10}$"))) { "请输入正确的手机号" }
        require(c.length >= 4) { "请输入验证码" }
        
        // A null or blank hint falls back to a name ending in the phone's last four digits, "1234"
        // in the example above.
        val hint = hintName?.trim()?.takeIf { it.isNotBlank() } ?: "手机用户${p.takeLast(4)}"
        
        if (!MockAuth.enabled()) {
            try {
                // Ids of zero or below are sent as null.
                val uid = userId?.takeIf { it > 0 }
                val resp = api.service.smsLogin(
                    SmsLoginRequest(
                        phone = p,
                        code = c,
                        user_id = uid
                    )
                )
                val tokens = parseLoginEnvelope(resp)
                applyNewSession(tokens) {
                    persistAccountAfterLogin(hint, "手机号：$p", userId)
                }
                return tokens.accessToken
            } catch (e: HttpException) {
                // Only HTTP errors are converted; other exceptions propagate unchanged.
                throw e.toApiException("登录失败")
            }
        } else {
            // check throws IllegalStateException unless the code is exactly "123456".
            check(c == "123456") { "验证码错误，联调环境请使用 123456" }
            // A missing or non-positive id becomes 1, giving a token suffix of "#u1".
            val uid = userId?.takeIf { it > 0 } ?: 1
            val token = MockAuth.mockToken() + "#u$uid"
            messageStore.clear()
            tokenStore.saveMockSession(token, MockUserProfile(uid, hint, 2))
            // This path passes the resolved uid, not the raw userId.
            persistAccountAfterLogin(hint, "手机号：$p", uid)
            return token
        }
    }

    /*
     * Handles phone-number sign-in and account lookup, switching between a local mock path and the
     * remote API according to MockAuth.enabled(). Login trims and checks the token, then either builds
     * a mock session stored in TokenStore after clearing MessageStore, or calls the service and passes
     * the parsed envelope to applyNewSession. Account lookups return fixed two-item lists in mock
     * mode. HTTP failures are rethrown as API exceptions with a context message.
     */
    suspend fun phoneOneClickLogin(accessToken: String, userId: Int? = null): String {
        val trimmed = accessToken.trim()
        // A blank or whitespace-only token fails with IllegalArgumentException before either mode
        // is chosen.
        require(trimmed.isNotEmpty()) { "登录 Token 无效" }
        if (MockAuth.enabled()) {
            // Mock sessions tag the token with the chosen user id
            val id = userId?.takeIf { it > 0 } ?: 1
            val token = "${MockAuth.mockToken()}#u$id"
            messageStore.clear()
            tokenStore.saveMockSession(token, MockUserProfile(id, "一键登录用户", 2))
            persistAccountAfterLogin("一键登录用户", "本机号码一键登录", id)
            return token
        }
        return try {
            // Only a positive userId is sent. A null or non-positive value goes out as null, and
            // the server receives the trimmed token.
            val response = api.service.phoneOneClickLogin(
                PhoneOneClickLoginRequest(
                    access_token = trimmed,
                    user_id = userId?.takeIf { it > 0 }
                )
            )
            val data = parseLoginEnvelope(response)
            applyNewSession(data) {
                // Unlike the mock path, this passes the raw userId as forcedUserId, without the
                // positive-value filter.
                persistAccountAfterLogin("手机用户", "本机号码一键登录", forcedUserId = userId)
            }
            data.accessToken
        } catch (ex: HttpException) {
            throw ex.toApiException("一键登录失败")
        }
    }

    suspend fun phoneAccountsMine(): PhoneAccountsData {
        if (MockAuth.enabled()) {
            return PhoneAccountsData(
                items = listOf(
                    PhoneAccountItem(1, "当前账号", avatar = null, status = 1),
                    PhoneAccountItem(2, "备用账号", avatar = null, status = 1)
                ),
                has_more = 1
            )
        }
        // Only HttpException is converted here. Any other exception propagates unchanged.
        return try {
            api.unwrap(api.service.phoneAccountsMine())
        } catch (ex: HttpException) {
            throw ex.toApiException("账号列表加载失败")
        }
    }

    suspend fun phoneAccounts(phone: String, code: String? = null): PhoneAccountsData {
        val p = phone.trim()
        val c = code?.trim().orEmpty()
        // After trimming, the phone must be exactly 11 digits starting with 1, so " 13800138000 "
        // passes and "2380013800" fails.
        require(p.matches(Regex("^1\\d{10}$"))) { "请输入正确的手机号" }
        if (MockAuth.enabled()) {
            return PhoneAccountsData(
                items = listOf(
                    PhoneAccountItem(1, "手机用户${p.takeLast(4)}", avatar = null, status = 1),
                    PhoneAccountItem(2, "备用账号${p.takeLast(4)}", avatar = null, status = 1)
                ),
                has_more = 1
            )
        }
        return try {
            // The code is sent only when its trimmed length is at least 4. A null code or "12" is
            // sent as null.
            api.unwrap(api.service.phoneAccounts(phone = p, code = c.takeIf { it.length >= 4 }))
        } catch (ex: HttpException) {
            throw ex.toApiException("账号列表加载失败")
        }
    }

    /*
     * Handles phone account creation, WeChat login and WeChat binding. Each method trims and checks
     * its input first, throwing IllegalArgumentException before any network or storage call. In mock
     * mode it then takes a local shortcut; otherwise it calls the remote service, parses the login
     * envelope, applies the new session and saves the account. HTTP failures are rethrown as API
     * exceptions with a Chinese fallback message.
     */
    /** 创建手机号新账号，返回访问令牌 */
    suspend fun createPhoneAccount(phone: String, code: String, username: String): String {
        val p = phone.trim()
        val c = code.trim()
        val name = username.trim()
        // After trimming, the phone must be exactly 11 digits starting with 1: "13800138000"
        // passes, "+8613800138000" fails.
        if (!p.matches(Regex("^1\\d{10}$"))) throw IllegalArgumentException("请输入正确的手机号")
        // Only the length is checked, so any code of 4 or more characters passes.
        if (c.length < 4) throw IllegalArgumentException("请输入验证码")
        if (name.isBlank()) throw IllegalArgumentException("请输入用户名")

        // In mock mode the username is never sent; smsLogin gets a random id from 2 to 99
        // inclusive.
        if (MockAuth.enabled()) {
            // Mock mode: log in through SMS with a random user id
            val mockId = (2..99).random()
            return smsLogin(p, c, mockId)
        }
        try {
            val envelope = api.service.createPhoneAccount(
                CreatePhoneAccountRequest(p, c, name),
            )
            val tokens = parseLoginEnvelope(envelope)
            applyNewSession(tokens) {
                persistAccountAfterLogin(
                    hintName = name,
                    hintSubtitle = "手机号：$p",
                )
            }
            return tokens.accessToken
        } catch (e: HttpException) {
            throw e.toApiException("创建账号失败")
        }
    }

    /** 微信一键登录，返回访问令牌 */
    suspend fun wechatLogin(code: String): String {
        val c = code.trim()
        if (c.isBlank()) throw IllegalArgumentException("微信授权失败")
        if (MockAuth.enabled()) {
            val token = MockAuth.mockToken()
            // The message store is cleared before the mock session is saved.
            messageStore.clear()
            tokenStore.saveMockSession(
                token,
                MockUserProfile(1, "微信用户", 2),
            )
            // forcedUserId 1 matches the id in the MockUserProfile saved just above.
            persistAccountAfterLogin(hintName = "微信用户", hintSubtitle = "微信登录", forcedUserId = 1)
            return token
        }
        try {
            val envelope = api.service.wechatLogin(WeChatLoginRequest(c))
            val tokens = parseLoginEnvelope(envelope)
            applyNewSession(tokens) {
                persistAccountAfterLogin(hintName = "微信用户", hintSubtitle = "微信登录")
            }
            return tokens.accessToken
        } catch (e: HttpException) {
            throw e.toApiException("微信登录失败")
        }
    }

    /** 绑定微信 */
    suspend fun bindWeChat(code: String) {
        val c = code.trim()
        if (c.isBlank()) throw IllegalArgumentException("微信授权失败")
        // Mock mode returns without any call, so binding succeeds whenever the code is non-blank.
        if (MockAuth.enabled()) return
        try {
            val envelope = api.service.wechatBind(WeChatLoginRequest(c))
            // Only success or failure matters here; the returned value is ignored.
            api.unwrapSuccess(envelope)
        } catch (e: HttpException) {
            throw e.toApiException("绑定微信失败")
        }
    }

    /*
     * Runs QQ and WeChat account binding and QQ login: each method returns early when
     * MockAuth.enabled() is true, otherwise calls the service and turns an HttpException into an api
     * exception with a user-facing message. qqLogin is the only method that sets up a session and
     * returns a token.
     */
    suspend fun unbindWeChat() {
        if (MockAuth.enabled()) return
        try {
            api.unwrapSuccess(api.service.wechatUnbind())
        } catch (e: HttpException) {
            throw e.toApiException("解绑微信失败")
        }
    }

    suspend fun bindQQ(accessToken: String, openId: String) {
        val at = accessToken.trim()
        val oid = openId.trim()
        // Checks the trimmed values, so whitespace-only input throws IllegalArgumentException
        // before mock mode or any request.
        require(at.isNotBlank() && oid.isNotBlank()) { "QQ授权失败" }
        if (MockAuth.enabled()) {
            return
        }
        try {
            api.unwrapSuccess(api.service.qqBind(QQLoginRequest(access_token = at, openid = oid)))
        } catch (e: HttpException) {
            throw e.toApiException("绑定QQ失败")
        }
    }

    suspend fun unbindQQ() {
        if (MockAuth.enabled()) return
        try {
            api.unwrapSuccess(api.service.qqUnbind())
        } catch (e: HttpException) {
            throw e.toApiException("解绑QQ失败")
        }
    }

    suspend fun qqLogin(accessToken: String, openId: String): String {
        val at = accessToken.trim()
        val oid = openId.trim()
        require(at.isNotBlank() && oid.isNotBlank()) { "QQ授权失败" }
        if (MockAuth.enabled()) {
            val token = MockAuth.mockToken()
            // Messages are cleared before the mock session is saved, so the new login sees none of
            // the previous account's messages.
            messageStore.clear()
            tokenStore.saveMockSession(token, MockUserProfile(3, "QQ用户", 2))
            persistAccountAfterLogin("QQ用户", "QQ登录", 3)
            return token
        }
        return try {
            val tokens = parseLoginEnvelope(
                api.service.qqLogin(QQLoginRequest(access_token = at, openid = oid)),
            )
            // persistAccountAfterLogin is passed as the block to applyNewSession; unlike the mock
            // path, it gets no third argument.
            applyNewSession(tokens) {
                persistAccountAfterLogin("QQ用户", "QQ登录")
            }
            tokens.accessToken
        } catch (e: HttpException) {
            throw e.toApiException("QQ登录失败")
        }
    }

    /** 覆盖本地登录态。 */
    private suspend fun applyNewSession(tokens: AuthTokens, afterSave: suspend () -> Unit) {
        messageStore.clear()
        tokenStore.saveTokens(tokens)
        afterSave()
        runCatching { MessageRepository().refreshUnreadCount(force = true) }
        JPushHelper.rebindRegistrationId()
    }

    /** 登录成功后拉取用户资料并写入账号列表。 */
    private suspend fun persistAccountAfterLogin(
        hintName: String,
        hintSubtitle: String,
        forcedUserId: Int? = null,
    ) {
        val tokens = tokenStore.currentTokens()
        if (tokens.accessToken.isBlank()) return
        val profile = runCatching { ProfileRepository().fetchUserProfile() }.getOrNull()
        val userId = forcedUserId?.takeIf { it > 0 } ?: profile?.user_id?.takeIf { it > 0 } ?: 0
        val accountId = when {
            userId > 0 -> "u_$userId"
            else -> "t_${tokens.accessToken.hashCode().toUInt()}"
        }
        val name = profile?.username?.trim()?.ifBlank { null } ?: hintName
        val subtitle = when {
            !profile?.phone.isNullOrBlank() -> "手机号：${profile?.phone}"
            hintSubtitle.isNotBlank() -> hintSubtitle
            userId > 0 -> "用户ID：$userId"
            else -> ""
        }
        accountStore.upsert(
            SavedAccount(
                id = accountId,
                userId = userId,
                token = tokens.accessToken,
                refreshToken = tokens.refreshToken,
                displayName = name.ifBlank { "用户" },
                subtitle = subtitle,
                avatarUrl = profile?.avatar?.trim().orEmpty(),
            ),
        )
    }

    suspend fun ensureCurrentAccountRecorded() {
        val token = tokenStore.tokenFlow.first()
        if (token.isBlank()) return
        if (accountStore.snapshot().any { it.token == token }) return
        persistAccountAfterLogin(hintName = "用户", hintSubtitle = "")
    }

    /** 当前会话是否属于该 userId（本地有 token 且已登记该账号）。 */
    suspend fun isLiveSessionUser(userId: Int): Boolean {
        if (userId <= 0) return false
        val token = tokenStore.tokenFlow.first()
        if (token.isBlank()) return false
        return accountStore.snapshot().any { it.userId == userId && it.token == token }
    }

    /**
      * 若该 userId 在本机有已保存账号且非当前会话，立即切换。
      * 找不到可用账号时返回 null。
      */
    suspend fun tryActivateLocalUser(userId: Int): SwitchAccountResult? {
        if (userId <= 0) return null
        if (isLiveSessionUser(userId)) return SwitchAccountResult.Success
        val account = accountStore.snapshot().firstOrNull { it.userId == userId && it.token.isNotBlank() }
            ?: return null
        return switchAccount(account.id)
    }

    /*
     * Switches the active account by writing the stored account's tokens and active id, then fetching
     * the profile under a 15-second limit. The prior tokens and active id are captured before any
     * write, so every failure path can roll back through restorePreviousSession. On success, the
     * trimmed profile and current tokens are persisted, and the message cache is cleared when the
     * account changes. An unauthorized failure marks the session expired and asks for re-login.
     */
    /** 切换账号：以目标账号 token 模拟登录并刷新资料 */
    suspend fun switchAccount(accountId: String): SwitchAccountResult {
        // An unknown id returns Failed before any state is touched.
        val account = accountStore.findById(accountId) ?: return SwitchAccountResult.Failed
        if (account.token.isBlank()) {
            return SwitchAccountResult.NeedReLogin(account)
        }

        // 切账号前拆除旧账号的实时连接
        ChatRealtimeClient.shared.tearDownForAccountSwitch()

        // Captured before saveTokens overwrites them; both restore paths depend on these
        // pre-switch values.
        val previous = tokenStore.currentTokens()
        val previousActiveId = accountStore.activeId()
        tokenStore.saveTokens(
            AuthTokens(
                accessToken = account.token,
                refreshToken = account.refreshToken,
            ),
        )
        accountStore.setActiveId(account.id)

        // 超时或被取消时恢复切换前的会话
        val profileResult = try {
            withTimeout(15_000L) { SwitchAccountProfileFetch()() }
        } catch (e: TimeoutCancellationException) {
            // NonCancellable lets the suspending restore finish even though this coroutine is
            // already cancelling.
            withContext(NonCancellable) {
                restorePreviousSession(previous, previousActiveId)
            }
            return SwitchAccountResult.Failed
        } catch (e: CancellationException) {
            withContext(NonCancellable) {
                restorePreviousSession(previous, previousActiveId)
            }
            throw e
        }

        profileResult.onSuccess { profile ->
            val trimmedNickname = profile.username.trim()
            val phoneText = profile.phone?.trim().orEmpty()
            val avatarUrlNormalized = profile.avatar?.trim()
            // Re-read after the fetch, so whatever tokens the store holds now are what gets
            // persisted.
            val capturedRefreshForPersist = tokenStore.currentTokens()
            // Wrapped so a persistence error does not turn a completed switch into a failure.
            runCatching {
                accountStore.updateAccountProfile(
                    id = account.id,
                    displayName = trimmedNickname.takeIf { it.isNotBlank() },
                    // subtitle 优先用手机号, 无手机号时按 userId 兜底.
                    subtitle = when {
                        // For example, phone " 123 " gives the hint with "123". A blank phone and
                        // user_id 0 give null.
                        phoneText.isNotBlank() -> "手机号：$phoneText"
                        profile.user_id > 0 -> "用户ID：${profile.user_id}"
                        else -> null
                    },
                    avatarUrl = avatarUrlNormalized,
                    token = capturedRefreshForPersist.accessToken,
                    refreshToken = capturedRefreshForPersist.refreshToken.takeIf { it.isNotBlank() },
                    userId = profile.user_id.takeIf { it > 0 },
                )
            }
            // 切换到不同账号时清空上一账号的本地消息缓存.
            if (previous.accessToken != account.token) {
                runCatching { messageStore.clear() }
            }
            // 账号切换完：让 JPush 同步新身份的 registrationID.
            JPushHelper.rebindRegistrationId()
            return SwitchAccountResult.Success
        }
        val failure = profileResult.exceptionOrNull()
        // Wrapped so a restore error cannot replace the fetch failure decided below.
        runCatching { restorePreviousSession(previous, previousActiveId) }
        if (failure == null || !isUnauthorized(failure)) return SwitchAccountResult.Failed
        runCatching { accountStore.markSessionExpired(account.id) }
        // Blank credentials make the returned account match the blank-token case at the start.
        return SwitchAccountResult.NeedReLogin(account.copy(token = "", refreshToken = ""))
    }

    /*
     * Turns login response envelopes into AuthTokens, recognises unauthorized failures, and fetches
     * protocol details and login page assets through the API client. parseLoginEnvelope either returns
     * tokens or throws ApiException: for a non-200 status, for a server request to choose among
     * several accounts, or when no token can be parsed. The account-choice exception carries the
     * decoded account list, so callers can offer the choice. TokenStore and AccountStore are kept in
     * step: restorePreviousSession writes both back, or clears both when no usable access token
     * remains.
     */
    /**
     * A blank access token counts as no session, so both stores are cleared together rather than
     * leaving an active account id without tokens.
     */
    private suspend fun restorePreviousSession(previous: AuthTokens, previousActiveId: String) {
        if (previous.accessToken.isBlank()) {
            tokenStore.clearToken()
            accountStore.clearActive()
            return
        }
        tokenStore.saveTokens(previous)
        // A blank id clears the active account, so lookups fall back to the restored token.
        if (previousActiveId.isNotBlank()) {
            accountStore.setActiveId(previousActiveId)
        } else {
            accountStore.clearActive()
        }
    }

    /**
     * Typed codes are checked first, and a message containing "401" or "unauthorized" in any case
     * is the fallback. A null error gives false.
     */
    private fun isUnauthorized(error: Throwable?): Boolean {
        if (error is ApiException) {
            return error.code == 401
        }
        if (error is HttpException) {
            return error.code() == 401
        }
        
        error?.message?.let { msg ->
            if (msg.contains("401") || msg.contains("unauthorized", ignoreCase = true)) {
                return true
            }
        }
        
        return false
    }

    private fun parseLoginEnvelope(envelope: ApiEnvelope<JsonElement>): AuthTokens {
        // The envelope status is passed into the exception, so callers can branch on it, for
        // example 401 in isUnauthorized.
        if (envelope.status != 200) {
            throw ApiException(envelope.message ?: "登录失败", envelope.status)
        }
        val data = envelope.data
        if (data != null && isNeedSelectAccountPayload(data)) {
            val accounts = parseLoginAccounts(data)
            val trimmed = envelope.message?.trim().orEmpty()
            // Generic success texts are replaced by a prompt to pick an account
            val msg = if (trimmed.isBlank() || trimmed.equals("success", ignoreCase = true) ||
                trimmed.equals("ok", ignoreCase = true)
            ) "请选择要登录的账号" else trimmed
            // Status 200 plus the need_select_account tag separates this from real failures; the
            // parsed accounts, possibly empty, ride along in PhoneAccountsData.
            throw ApiException(
                msg,
                200,
                "need_select_account",
                PhoneAccountsData(accounts, 0),
            )
        }
        // Reached only when no account choice is requested; a null or unparseable data element
        // ends in an ApiException.
        val tokens = LoginTokenParser.parse(data)
            ?: throw ApiException("登录响应缺少 access_token")
        return tokens.toAuthTokens()
    }

    private fun isNeedSelectAccountPayload(data: JsonElement): Boolean {
        // Non-object data, such as an array or primitive, means no account choice is needed.
        val obj = runCatching { data.jsonObject }.getOrNull() ?: return false
        val flag = obj["need_select_account"] ?: return false
        val primitive = flag.jsonPrimitive
        // The flag counts as set when it is the number 1, a true boolean, or the string "1".
        return primitive.intOrNull == 1 || primitive.booleanOrNull == true || primitive.contentOrNull == "1"
    }

    private fun parseLoginAccounts(data: JsonElement): List<PhoneAccountItem> {
        val obj = runCatching { data.jsonObject }.getOrNull() ?: return emptyList()
        // "accounts" is preferred; "items" is read only when "accounts" is absent.
        val accountsEl = obj["accounts"] ?: obj["items"] ?: return emptyList()
        // Any decoding failure yields an empty list rather than an exception.
        return runCatching {
            loginEnvelopeJson.decodeFromJsonElement(
                ListSerializer(PhoneAccountItem.serializer()),
                accountsEl,
            )
        }.getOrDefault(emptyList())
    }

    /**
     * api.unwrap is relied on to return the payload or raise on failure.
     */
    suspend fun protocol(id: Int): ProtocolDetail =
        api.unwrap(api.service.protocol(id))

    suspend fun loginPageAssets(): LoginPageAssets =
        api.unwrap(api.service.loginPageAssets())

    /*
     * Logs the user out of the active account and, when other saved accounts still hold tokens, moves
     * the session onto one of them. Tokens and the saved-account list are read before anything is
     * cleared. The server is then notified, and the realtime connection, local messages and the
     * current account are dropped. The remaining accounts are tried through switchAccount, most
     * recently updated first. If none succeeds, the most recently seen account with a token is
     * restored; otherwise tokens and the active id are cleared and LoggedOut is returned.
     */
    suspend fun logout(): LogoutResult {
        val tokens = tokenStore.currentTokens()
        val currentToken = tokens.accessToken
        val activeId = accountStore.activeId()
        val snapshot = accountStore.snapshot()
        // The active id wins, and the token lookup runs only when no active id is stored. A null
        // result leaves every account that has a token as a candidate.
        val current = when {
            activeId.isNotBlank() -> snapshot.find { it.id == activeId }
            currentToken.isNotBlank() -> snapshot.find { it.token == currentToken }
            else -> null
        }
        // Built from the snapshot taken before removal, skipping accounts without a token. For
        // example, A (current), B (lastUsedAt 5) and C (lastUsedAt 9) give [C, B].
        val candidates = snapshot
            .filter { it.id != current?.id && it.token.isNotBlank() }
            .sortedByDescending { it.lastUsedAt }
        tokenStore.beginLogout()
        // Skipped when there is no access token or mock auth is on. A blank refresh token is sent
        // as null.
        if (currentToken.isNotBlank() && !MockAuth.enabled()) {
            // Server-side logout is best effort; failures are ignored.
            runCatching { api.unwrapSuccess(api.service.logout(LogoutRequest(tokens.refreshToken.ifBlank { null }))) }
        }
        ChatRealtimeClient.shared.disconnect()
        if (current != null) accountStore.remove(current.id)
        messageStore.clear()
        val next = candidates.firstOrNull()
        if (next == null) {
            tokenStore.clearToken()
            accountStore.clearActive()
            return LogoutResult.LoggedOut
        }
        // The first candidate is stored as the session before any switch is attempted.
        tokenStore.saveTokens(AuthTokens(next.token, next.refreshToken))
        accountStore.setActiveId(next.id)
        for (candidate in candidates) {
            when (switchAccount(candidate.id)) {
                // A blank display name falls back to a fixed label.
                SwitchAccountResult.Success -> return LogoutResult.SwitchedTo(
                    candidate.displayName.ifBlank { "\u7528\u6237" }
                )
                is SwitchAccountResult.NeedReLogin -> Unit
                // The account that is now active is accepted if it still has a token; otherwise
                // the loop continues.
                SwitchAccountResult.Failed -> {
                    val fallbackActive = accountStore.activeId()
                    val fallback = accountStore.findById(fallbackActive)
                    if (fallback != null && fallback.token.isNotBlank()) {
                        return LogoutResult.SwitchedTo(fallback.displayName.ifBlank { "\u7528\u6237" })
                    }
                }
            }
        }
        // The snapshot is read again because switch attempts may have changed the accounts. This
        // pick again ranks by lastUsedAt, most recent first.
        val recovery = accountStore.snapshot()
            .filter { it.token.isNotBlank() }
            .sortedByDescending { it.lastUsedAt }
            .firstOrNull()
        if (recovery == null) {
            tokenStore.clearToken()
            accountStore.clearActive()
            return LogoutResult.LoggedOut
        }
        tokenStore.saveTokens(AuthTokens(recovery.token, recovery.refreshToken))
        accountStore.setActiveId(recovery.id)
        return LogoutResult.SwitchedTo(recovery.displayName.ifBlank { "\u7528\u6237" })
    }

    /*
     * Deletes the account and syncs profile edits into the saved multi-account list, using the API
     * client and the shared token and account stores. deleteAccount calls the server first and then
     * hands off to logout.
     */
    /** 注销账号：取消账号并退出登录 */
    suspend fun deleteAccount(): LogoutResult {
        // If this call throws, logout below never runs and the local session stays intact.
        api.unwrapSuccess(api.service.deleteAccount())
        return logout()
    }

    /** 将昵称/头像写回多账号列表 */
    suspend fun syncActiveAccountProfile(
        displayName: String? = null,
        avatarUrl: String? = null,
        subtitle: String? = null,
    ) {
        val activeId = accountStore.activeId()
        val token = tokenStore.tokenFlow.first()
        // The stored active id takes priority; with no id and a blank token, nothing is found;
        // otherwise the first saved account holding the current token is used. A null result
        // returns without writing.
        val current = when {
            activeId.isNotBlank() -> accountStore.findById(activeId)
            token.isBlank() -> null
            else -> accountStore.snapshot().firstOrNull { it.token == token }
        } ?: return

        // Each field is trimmed, and whitespace-only input such as "  " becomes null.
        accountStore.updateAccountProfile(
            id = current.id,
            displayName = displayName?.trim()?.takeIf { it.isNotBlank() },
            subtitle = subtitle?.trim()?.takeIf { it.isNotBlank() },
            avatarUrl = avatarUrl?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    sealed class LogoutResult {
        data object LoggedOut : LogoutResult()
        data class SwitchedTo(val displayName: String) : LogoutResult()
    }

    sealed class SwitchAccountResult {
        data object Failed : SwitchAccountResult()
        data class NeedReLogin(val account: SavedAccount) : SwitchAccountResult()
        data object Success : SwitchAccountResult()
    }

    companion object {
        /**
         * Public so callers outside this class can refer to the mock code.
         */
        const val MOCK_SMS_CODE = "123456"
        private const val PROFILE_CHECK_TIMEOUT_MS = 15_000L
        private val loginEnvelopeJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }
    }
}
