/*
 * Runs QQ and WeChat account binding and QQ login: each method returns early when
 * MockAuth.enabled() is true, otherwise calls the service and turns an HttpException into an api
 * exception with a user-facing message. qqLogin is the only method that sets up a session and
 * returns a token.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.QQLoginRequest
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
            api.unwrapSuccess(api.service.qqBind(QQLoginRequest(accessToken = at, openId = oid)))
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
                api.service.qqLogin(QQLoginRequest(accessToken = at, openId = oid)),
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
}
