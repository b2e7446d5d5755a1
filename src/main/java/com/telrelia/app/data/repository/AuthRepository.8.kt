/*
 * Turns login response envelopes into AuthTokens, recognises unauthorized failures, and fetches
 * protocol details and login page assets through the API client. parseLoginEnvelope either returns
 * tokens or throws ApiException: for a non-200 status, for a server request to choose among
 * several accounts, or when no token can be parsed. The account-choice exception carries the
 * decoded account list, so callers can offer the choice. TokenStore and AccountStore are kept in
 * step: restorePreviousSession writes both back, or clears both when no usable access token
 * remains.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.ApiEnvelope
import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.LoginPageAssets
import com.telrelia.app.data.api.LoginTokenParser
import com.telrelia.app.data.api.PhoneAccountItem
import com.telrelia.app.data.api.PhoneAccountsData
import com.telrelia.app.data.api.ProtocolDetail
import com.telrelia.app.data.api.toAuthTokens
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.AuthTokens
import com.telrelia.app.data.local.TokenStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

class AuthRepository(
    private val api: ApiClient,
    private val tokenStore: TokenStore,
    private val accountStore: AccountStore,
) {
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
        // A blank id leaves the current active account as it is instead of overwriting it with an
        // empty value.
        if (previousActiveId.isNotBlank()) {
            accountStore.setActiveId(previousActiveId)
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

    companion object {
        // Unknown keys in account items are ignored and lenient parsing accepts loosely formatted
        // JSON.
        private val loginEnvelopeJson = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
