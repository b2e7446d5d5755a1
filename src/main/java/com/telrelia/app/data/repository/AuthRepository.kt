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
import com.telrelia.app.data.api.PhoneVerifyRequest
import com.telrelia.app.data.api.SmsSendRequest
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.TokenStore
import kotlinx.serialization.json.Json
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
                        newPhone = trimmedPhone,
                    ),
                )
                api.unwrapSuccess(response)
            } catch (e: HttpException) {
                throw e.toApiException("更换手机号失败")
            }
        }
        // A failed profile sync does not fail the phone change.
        runCatching {
            syncActiveAccountProfile(message = "手机号：$trimmedPhone")
        }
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
