/*
 * Handles phone account creation, WeChat login and WeChat binding. Each method trims and checks
 * its input first, throwing IllegalArgumentException before any network or storage call. In mock
 * mode it then takes a local shortcut; otherwise it calls the remote service, parses the login
 * envelope, applies the new session and saves the account. HTTP failures are rethrown as API
 * exceptions with a Chinese fallback message.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.CreatePhoneAccountRequest
import com.telrelia.app.data.api.WeChatLoginRequest
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.TokenStore
import retrofit2.HttpException

class AuthRepository(
    private val api: ApiClient,
    private val tokenStore: TokenStore,
    private val messageStore: MessageStore,
) {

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
            val envelope = api.getService().createPhoneAccount(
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
            val envelope = api.getService().wechatLogin(WeChatLoginRequest(c))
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
            val envelope = api.getService().wechatBind(WeChatLoginRequest(c))
            // Only success or failure matters here; the returned value is ignored.
            api.unwrapSuccess(envelope)
        } catch (e: HttpException) {
            throw e.toApiException("绑定微信失败")
        }
    }

}
