/*
 * Logs a user in with a phone number and SMS code, either through the backend or, when MockAuth is
 * enabled, by building a local session. Both paths first trim and validate the input, then store
 * the session and the account details.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.api.SmsLoginRequest
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.TokenStore
import retrofit2.HttpException

class AuthRepository(
    private val api: ApiClient,
    private val tokenStore: TokenStore,
    private val messageStore: MessageStore,
) {
    /** 手机号 + 验证码登录：校验输入，调用后端或走联调模拟登录，然后保存新会话。 */
    suspend fun smsLogin(phone: String, code: String, userId: Int?, hintName: String?): String {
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
                        userId = uid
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

}
