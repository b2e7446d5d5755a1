/*
 * Keeps the login session in a preferences DataStore: either an access token with an optional
 * refresh token and expiry, or a mock user profile. Flows re-emit these values on every change.
 * Writes go through saveTokens, saveMockSession or clearToken, and each one also sets the
 * in-memory access-token cache that snapshotAccessToken reads synchronously. The allowPersist flag
 * orders logout against background refresh: beginLogout or clearToken turns it off so that a later
 * saveTokens with fromRefresh true is dropped, and any non-refresh save or mock session turns it
 * back on.
 */
package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.telrelia.app.config.EnvStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

// 登录态 DataStore：文件名由 [EnvStorage.dataStoreName] 解析。
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = EnvStorage.dataStoreName("auth_tokens"))

class TokenStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val refreshTokenKey = stringPreferencesKey("refresh_token")
    private val accessExpiresAtKey = longPreferencesKey("access_expires_at")
    private val mockUsernameKey = stringPreferencesKey("mock_username")
    private val mockUserIdKey = intPreferencesKey("mock_user_id")
    private val mockCompanyIdKey = intPreferencesKey("mock_company_id")

    /**
     * Null means the token has not been loaded yet; an empty string means it was loaded or cleared
     * with no token, so snapshotAccessToken returns it without reading the store.
     */
    @Volatile
    private var cachedAccessToken: String? = null

    /** false 表示已进入登出流程，后台 refresh 不得再写入 token */
    @Volatile
    private var allowPersist: Boolean = true

    val tokenFlow: Flow<String> = context.dataStore.data.map { prefs -> prefs[tokenKey] ?: "" }
    val refreshTokenFlow: Flow<String> = context.dataStore.data.map { prefs -> prefs[refreshTokenKey] ?: "" }
    /**
     * Emits null unless a trimmed, non-blank mock username is stored; missing ids default to 0.
     */
    val mockUserFlow: Flow<MockUserProfile?> = context.dataStore.data.map { prefs ->
        val username = prefs[mockUsernameKey]?.trim().orEmpty()
        if (username.isBlank()) {
            null
        } else {
            MockUserProfile(
                userId = prefs[mockUserIdKey] ?: 0,
                username = username,
                companyId = prefs[mockCompanyIdKey] ?: 0
            )
        }
    }

    fun isPersistAllowed(): Boolean = allowPersist

    /** 同步读取 access token：优先返回内存缓存，否则阻塞读取 DataStore 并写入缓存 */
    fun snapshotAccessToken(): String {
        cachedAccessToken?.let { return it }
        // runBlocking holds the calling thread until the first DataStore read completes, so a
        // cache miss on the main thread stalls it.
        return runBlocking {
            val token = context.dataStore.data.first()[tokenKey].orEmpty()
            cachedAccessToken = token
            token
        }
    }

    /** 进入登出流程，阻断 fromRefresh 的 saveTokens 再次写入登录态 */
    fun beginLogout() {
        allowPersist = false
    }

    /**
     * Also refreshes the cache from disk; a missing expiry reads as 0L, the same value saveTokens
     * treats as no expiry.
     */
    suspend fun currentTokens(): AuthTokens {
        val prefs = context.dataStore.data.first()
        val access = prefs[tokenKey].orEmpty()
        cachedAccessToken = access
        return AuthTokens(
            accessToken = access,
            refreshToken = prefs[refreshTokenKey].orEmpty(),
            accessExpiresAtMillis = prefs[accessExpiresAtKey] ?: 0L
        )
    }

    suspend fun saveToken(token: String) {
        saveTokens(AuthTokens(accessToken = token))
    }

    suspend fun saveTokens(tokens: AuthTokens, fromRefresh: Boolean = false) {
        // A refresh result that arrives after logout began is discarded, so the cleared state
        // stays intact.
        if (fromRefresh && !allowPersist) return
        if (!fromRefresh) allowPersist = true
        // The cache is set before the edit, so synchronous readers see the new token while the
        // write is still pending, and again after it unless logout began meanwhile, in case a
        // concurrent currentTokens() put the old token back.
        cachedAccessToken = tokens.accessToken
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = tokens.accessToken
            // A blank refresh token or an expiry of 0 or less deletes the stored key instead of
            // leaving a stale value from an earlier session.
            if (tokens.refreshToken.isNotBlank()) {
                prefs[refreshTokenKey] = tokens.refreshToken
            } else {
                prefs.remove(refreshTokenKey)
            }
            if (tokens.accessExpiresAtMillis > 0L) {
                prefs[accessExpiresAtKey] = tokens.accessExpiresAtMillis
            } else {
                prefs.remove(accessExpiresAtKey)
            }
            // Every real login discards any mock profile, so mockUserFlow then emits null.
            prefs.remove(mockUsernameKey)
            prefs.remove(mockUserIdKey)
            prefs.remove(mockCompanyIdKey)
        }
        if (!fromRefresh || allowPersist) cachedAccessToken = tokens.accessToken
    }

    /**
     * Turns persistence back on like a normal login and removes refresh data, so no refresh token
     * or expiry from an earlier login survives.
     */
    suspend fun saveMockSession(token: String, profile: MockUserProfile) {
        allowPersist = true
        cachedAccessToken = token
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = token
            prefs.remove(refreshTokenKey)
            prefs.remove(accessExpiresAtKey)
            prefs[mockUsernameKey] = profile.username
            prefs[mockUserIdKey] = profile.userId
            prefs[mockCompanyIdKey] = profile.companyId
        }
        cachedAccessToken = token
    }

    /**
     * Blocks pending refresh writes and erases every key; the cache is set to empty rather than
     * null so snapshotAccessToken does not reload from disk.
     */
    suspend fun clearToken() {
        allowPersist = false
        cachedAccessToken = ""
        context.dataStore.edit { prefs ->
            prefs.remove(tokenKey)
            prefs.remove(refreshTokenKey)
            prefs.remove(accessExpiresAtKey)
            prefs.remove(mockUsernameKey)
            prefs.remove(mockUserIdKey)
            prefs.remove(mockCompanyIdKey)
        }
        cachedAccessToken = ""
    }
}
