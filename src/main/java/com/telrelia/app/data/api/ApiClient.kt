/*
 * Builds the Retrofit API service over OkHttp and keeps its bearer token fresh. Each request
 * passes through the auth interceptor, which adds the stored access token and fixed headers. An
 * HTTP 401 reaches the authenticator, which refreshes once under a mutex through a second client
 * that has no auth handling, then retries with the new token. A 401 inside the response envelope,
 * found by unwrap, takes the same refresh path, or clears the session when no refresh token
 * exists. A refresh rejected with 401 marks the matching account expired and clears the stored
 * tokens.
 *
 * Converts parsed login tokens into stored auth tokens with an absolute expiry time.
 */
package com.telrelia.app.data.api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.telrelia.app.BuildConfig
import com.telrelia.app.TelreliaApp
import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.local.AuthTokens
import com.telrelia.app.data.local.TokenStore
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.Authenticator
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit

fun ParsedLoginTokens.toAuthTokens(
    nowMillis: Long = System.currentTimeMillis(),
): AuthTokens = AuthTokens(
    accessToken = accessToken,
    refreshToken = refreshToken,
    accessExpiresAtMillis = if (expiresInSeconds > 0) nowMillis + expiresInSeconds * 1_000L else 0L,
)

class ApiClient(private val tokenStore: TokenStore) {
    /**
     * Unknown fields are ignored, and invalid values for fields that have defaults fall back to
     * those defaults. With explicitNulls off, null fields are left out when encoding, and missing
     * nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    private val authInterceptor =
        Interceptor { chain ->
            val accessToken = tokenStore.snapshotAccessToken()
            val request =
                chain.request().newBuilder()
                    .apply {
                        // With a blank token no Authorization header is added and the request goes
                        // out anonymous.
                        if (accessToken.isNotBlank()) {
                            header("Authorization", "Bearer $accessToken")
                        }
                        header("Content-Type", "application/json")
                        header("User-Agent", "TelreliaAndroid/1.0.0 (release)")
                    }
                    .build()
            chain.proceed(request)
        }

    /**
     * Only one refresh runs at a time. A caller that waits here still sends its own refresh
     * afterwards, using whatever tokens are stored by then.
     */
    private val refreshMutex = Mutex()

    /**
     * This client has neither the auth interceptor nor the authenticator, so a 401 from the
     * refresh endpoint cannot re-enter token refresh. Its timeouts are 30 s against the main
     * client's 60 s.
     */
    private val refreshHttpClient: OkHttpClient =
        allowUnsafeSslIfDev(
            OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .dns(preferIpv4Dns())
                .addInterceptor(NetworkFailureInterceptor())
                .addInterceptor(ApiVersion.interceptor),
        ).build()

    // Refreshes the access token once on 401, except for the refresh call itself and in mock mode
    private val tokenAuthenticator =
        Authenticator { _, response ->
            if (responseCount(response) >= 2) return@Authenticator null
            // Returning null from any of these checks hands the 401 back to the caller unchanged.
            if (response.request.url.encodedPath.contains("token/refresh")) return@Authenticator null
            if (MockAuth.enabled()) return@Authenticator null
            // OkHttp calls the authenticator synchronously, so the call thread blocks here until
            // the refresh finishes or fails.
            val refreshed = runBlocking { tryRefreshAccessToken() } ?: return@Authenticator null
            response.request.newBuilder()
                .header("Authorization", "Bearer ${refreshed.accessToken}")
                .build()
        }

    /**
     * Interceptors run in the order added, so the auth headers are set last, just before the
     * request leaves; the authenticator is consulted only after a 401 response.
     */
    private val httpClient: OkHttpClient =
        allowUnsafeSslIfDev(
            OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .dns(preferIpv4Dns())
                .addInterceptor(NetworkFailureInterceptor())
                .addInterceptor(ApiVersion.interceptor)
                .addInterceptor(authInterceptor)
                .authenticator(tokenAuthenticator),
        ).build()

    /**
     * Retrofit needs a base URL ending in a slash for relative endpoint paths; normalizeBaseUrl
     * guarantees one.
     */
    private val retrofit: Retrofit =
        Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(BuildConfig.API_BASE_URL))
            .client(httpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    val service: ApiService = retrofit.create(ApiService::class.java)

    /**
     * After a 401 envelope this still throws, even if a refresh succeeded, so the caller must
     * repeat the request itself.
     */
    suspend fun <T> unwrap(envelope: ApiEnvelope<T>): T {
        assertSuccess(envelope)
        return envelope.data ?: throw ApiException("响应数据为空")
    }

    /**
     * For endpoints whose data is not used: only the status is checked, and a null data field is
     * accepted.
     */
    suspend fun unwrapSuccess(envelope: ApiEnvelope<*>) {
        assertSuccess(envelope)
    }

    /** POST /auth/token/refresh — 刷新 accessToken */
    suspend fun tryRefreshAccessToken(): AuthTokens? =
        refreshMutex.withLock {
            // Persistence is checked before the request, after the response and after saving.
            // Whenever it has turned false, the result is discarded and null returned.
            if (!tokenStore.isPersistAllowed()) return@withLock null
            val current = tokenStore.currentTokens()
            if (current.refreshToken.isBlank()) return@withLock null
            val body = json.encodeToString(TokenRefreshRequest.serializer(), TokenRefreshRequest(current.refreshToken))
            val request =
                Request.Builder()
                    .url("${normalizeBaseUrl(BuildConfig.API_BASE_URL)}auth/token/refresh")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "TelreliaAndroid/1.0.0 (release)")
                    .build()
            // Network, I/O and parsing exceptions all end as null through getOrNull.
            runCatching {
                refreshHttpClient.newCall(request).execute().use { response ->
                    if (!tokenStore.isPersistAllowed()) return@withLock null
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful || raw.isBlank()) {
                        // Only a 401 clears the session; other failure codes or an empty body
                        // leave the stored tokens in place.
                        if (response.code == 401) clearInvalidSession()
                        return@withLock null
                    }
                    val envelope = json.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer()), raw)
                    // A successful HTTP response can still carry a failing envelope status.
                    if (envelope.status != 200) {
                        if (envelope.status == 401) clearInvalidSession()
                        return@withLock null
                    }
                    val loginTokens = LoginTokenParser.parse(envelope.data) ?: return@withLock null
                    val newTokens =
                        loginTokens.toAuthTokens().let { tokens ->
                            tokens.copy(refreshToken = tokens.refreshToken.ifBlank { current.refreshToken })
                        }
                    if (!tokenStore.isPersistAllowed()) return@withLock null
                    tokenStore.saveTokens(newTokens, true)
                    if (!tokenStore.isPersistAllowed()) return@withLock null
                    syncActiveAccountTokens(newTokens)
                    newTokens
                }
            }.getOrNull()
        }

    /**
     * Every failure here is swallowed, and the return inside runCatching ends the function when no
     * account is active. A blank refresh token is passed as null.
     */
    private suspend fun syncActiveAccountTokens(tokens: AuthTokens) {
        runCatching {
            val accountStore = TelreliaApp.instance.accountStore
            val activeId = accountStore.activeId()
            if (activeId.isBlank()) return
            accountStore.updateAccountProfile(
                id = activeId,
                token = tokens.accessToken,
                refreshToken = tokens.refreshToken.takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * A 401 first triggers a refresh or session clear, then still throws with that status, so
     * callers always see the failure.
     */
    private suspend fun assertSuccess(envelope: ApiEnvelope<*>) {
        if (envelope.status == 200) return
        if (envelope.status == 401) {
            handleUnauthorizedEnvelope()
        }
        throw ApiException(envelope.message ?: "请求失败", envelope.status)
    }

    private suspend fun handleUnauthorizedEnvelope() {
        // In mock mode the mock credentials are applied instead of calling the refresh endpoint.
        if (MockAuth.enabled()) {
            MockAuth.applyIfNeeded(tokenStore)
            return
        }
        val tokens = tokenStore.currentTokens()
        if (tokens.refreshToken.isBlank()) {
            clearInvalidSession()
            return
        }
        tryRefreshAccessToken()
    }

    /**
     * The account is found by active id first, or by matching access token only when no id is
     * active. An active id with no matching account marks nothing, but the tokens are still
     * cleared.
     */
    private suspend fun clearInvalidSession() {
        val token = tokenStore.currentTokens().accessToken
        val accountStore = runCatching { TelreliaApp.instance.accountStore }.getOrNull()
        if (accountStore != null) {
            val accounts = accountStore.snapshot()
            val activeId = accountStore.activeId()
            val account =
                when {
                    activeId.isNotBlank() -> accounts.firstOrNull { it.id == activeId }
                    token.isNotBlank() -> accounts.firstOrNull { it.token == token }
                    else -> null
                }
            if (account != null) {
                runCatching { accountStore.markSessionExpired(account.id) }
            }
        }
        tokenStore.clearToken()
    }

    /**
     * Counts this response plus its priors. The first 401 gives 1 and a refresh is tried; a 401 on
     * the retry has a prior, gives 2 and stops, so each call retries at most once.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var current = response.priorResponse
        while (current != null) {
            count++
            current = current.priorResponse
        }
        return count
    }

    private fun normalizeBaseUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) throw IllegalStateException("API_BASE_URL 未配置")
        val withScheme =
            when {
                trimmed.startsWith("http://", ignoreCase = true) -> trimmed
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
                else -> "http://$trimmed"
            }
        return "$withScheme/"
    }

    /** 优先 IPv4 */
    private fun preferIpv4Dns(): Dns =
        object : Dns {
            // Sorting on the boolean puts IPv4 addresses first. The sort is stable, so the system
            // order within each family is kept, and IPv6 addresses are still tried afterwards.
            override fun lookup(hostname: String): List<InetAddress> =
                Dns.SYSTEM.lookup(hostname).sortedByDescending { it is Inet4Address }
        }

    companion object {
        /**
         * The user-facing network message is tried first; only when it is null does this fall back
         * to the HTTP failure mapping, with "load failed" as the default.
         */
        fun friendlyNetworkMessage(throwable: Throwable): String =
            userFacingNetworkMessage(throwable) ?: mapHttpFailureMessage(throwable, "加载失败")
    }
}
