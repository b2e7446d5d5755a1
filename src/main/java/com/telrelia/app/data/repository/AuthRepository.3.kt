/*
 * Handles phone-number sign-in and account lookup, switching between a local mock path and the
 * remote API according to MockAuth.enabled(). Login trims and checks the token, then either builds
 * a mock session stored in TokenStore after clearing MessageStore, or calls the service and passes
 * the parsed envelope to applyNewSession. Account lookups return fixed two-item lists in mock
 * mode. HTTP failures are rethrown as API exceptions with a context message.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.PhoneAccountItem
import com.telrelia.app.data.api.PhoneAccountsData
import com.telrelia.app.data.api.PhoneOneClickLoginRequest
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.TokenStore
import retrofit2.HttpException

class AuthRepository(
    private val api: ApiClient,
    private val tokenStore: TokenStore,
    private val messageStore: MessageStore
) {

    suspend fun phoneOneClickLogin(accessToken: String, userId: Int?): String {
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
                    accessToken = trimmed,
                    userId = userId?.takeIf { it > 0 }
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
                accounts = listOf(
                    PhoneAccountItem(1, "当前账号", avatarUrl = null, verifyStatus = 1),
                    PhoneAccountItem(2, "备用账号", avatarUrl = null, verifyStatus = 1)
                ),
                total = 1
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
                accounts = listOf(
                    PhoneAccountItem(1, "手机用户${p.takeLast(4)}", avatarUrl = null, verifyStatus = 1),
                    PhoneAccountItem(2, "备用账号${p.takeLast(4)}", avatarUrl = null, verifyStatus = 1)
                ),
                total = 1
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

}
