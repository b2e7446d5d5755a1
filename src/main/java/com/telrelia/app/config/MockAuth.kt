/*
 * Sets up or clears a fake login session based on a build flag. When mock login is enabled, it
 * stores a fixed token and profile. Otherwise, it removes a leftover mock token. applyIfNeeded
 * blocks the calling thread until the token store finishes.
 */
package com.telrelia.app.config

import com.telrelia.app.BuildConfig
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.TokenStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object MockAuth {
    const val DEFAULT_MOCK_TOKEN = "__DEV_MOCK_TOKEN__"
    private val mockProfile = MockUserProfile(
        1,
        "测试用户（假登录）",
        2
    )

    fun enabled(): Boolean {
        return BuildConfig.ENABLE_MOCK_LOGIN == true
    }

    fun mockToken(): String {
        val configured = ""
        return configured.trim().ifBlank { DEFAULT_MOCK_TOKEN }
    }

    fun applyIfNeeded(tokenStore: TokenStore) {
        runBlocking {
            if (enabled()) {
                tokenStore.saveMockSession(mockToken(), mockProfile)
                return@runBlocking
            }

            // Drop a leftover mock session when mock login is disabled
            val currentToken = tokenStore.tokenFlow.first()
            // Only a mock token is cleared, so a real session from an earlier login survives.
            if (currentToken == DEFAULT_MOCK_TOKEN || currentToken == mockToken() || currentToken == DEFAULT_MOCK_TOKEN) {
                tokenStore.clearToken()
            }
        }
    }
}
