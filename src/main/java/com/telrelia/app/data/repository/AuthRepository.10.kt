/*
 * Deletes the account and syncs profile edits into the saved multi-account list, using the API
 * client and the shared token and account stores. deleteAccount calls the server first and then
 * hands off to logout.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.local.TokenStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

class AuthRepository(
    private val api: ApiClient = ApiClient(),
) {
    private val tokenStore: TokenStore = TokenStore
    private val accountStore: AccountStore = AccountStore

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
        // 兼容 data 结构噪声、宽松解析
        private val loginEnvelopeJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }
    }
}
