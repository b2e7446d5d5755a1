/*
 * Logs the user out of the active account and, when other saved accounts still hold tokens, moves
 * the session onto one of them. Tokens and the saved-account list are read before anything is
 * cleared. The server is then notified, and the realtime connection, local messages and the
 * current account are dropped. The remaining accounts are tried through switchAccount, most
 * recently updated first. If none succeeds, the most recently seen account with a token is
 * restored; otherwise tokens and the active id are cleared and LoggedOut is returned.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.LogoutRequest
import com.telrelia.app.data.chat.ChatRealtimeClient
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.AuthTokens
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.local.TokenStore

// This file is one part of the AuthRepository class. It holds the logout flow, which clears
// the current session, removes the saved account, and switches to another account if one is left.
// Members used here but declared in other parts of the class:
//   suspend fun switchAccount(accountId: String): SwitchAccountResult
//   abstract class LogoutResult
//   abstract class SwitchAccountResult
class AuthRepository(
    private val api: ApiClient,
    private val tokenStore: TokenStore,
    private val accountStore: AccountStore,
    private val messageStore: MessageStore,
) {
    companion object

    suspend fun logout(): LogoutResult {
        val tokens = tokenStore.currentTokens()
        val currentToken = tokens.accessToken
        val activeId = accountStore.activeId()
        val snapshot = accountStore.snapshot()
        // The active id wins, and the token lookup runs only when no active id is stored. A null
        // result leaves every account that has a token as a candidate.
        val current = when {
            activeId.isNotBlank() -> snapshot.find { it.id == activeId }
            currentToken.isNotBlank() -> snapshot.find { it.token == currentToken }
            else -> null
        }
        // Built from the snapshot taken before removal, skipping accounts without a token. For
        // example, A (current), B (updatedAt 5) and C (updatedAt 9) give [C, B].
        val candidates = snapshot
            .filter { it.id != current?.id && it.token.isNotBlank() }
            .sortedByDescending { it.updatedAt }
        tokenStore.beginLogout()
        // Skipped when there is no access token or mock auth is on. A blank refresh token is sent
        // as null.
        if (currentToken.isNotBlank() && !MockAuth.enabled()) {
            // Server-side logout is best effort; failures are ignored.
            runCatching { api.unwrapSuccess(api.service.logout(LogoutRequest(tokens.refreshToken.ifBlank { null }))) }
        }
        ChatRealtimeClient.shared.disconnect()
        if (current != null) accountStore.remove(current.id)
        messageStore.clear()
        val next = candidates.firstOrNull()
        if (next == null) {
            tokenStore.clearToken()
            accountStore.clearActive()
            return LogoutResult.LoggedOut
        }
        // The first candidate is stored as the session before any switch is attempted.
        tokenStore.saveTokens(AuthTokens(next.token, next.refreshToken))
        accountStore.setActiveId(next.id)
        for (candidate in candidates) {
            when (switchAccount(candidate.id)) {
                // A blank display name falls back to a fixed label.
                SwitchAccountResult.Success -> return LogoutResult.SwitchedTo(
                    candidate.displayName.ifBlank { "\u7528\u6237" }
                )
                is SwitchAccountResult.NeedReLogin -> Unit
                // The account that is now active is accepted if it still has a token; otherwise
                // the loop continues.
                SwitchAccountResult.Failed -> {
                    val fallbackActive = accountStore.activeId()
                    val fallback = accountStore.findById(fallbackActive)
                    if (fallback != null && fallback.token.isNotBlank()) {
                        return LogoutResult.SwitchedTo(fallback.displayName.ifBlank { "\u7528\u6237" })
                    }
                }
            }
        }
        // The snapshot is read again because switch attempts may have changed the accounts. This
        // pick ranks by lastSeenAt rather than updatedAt.
        val recovery = accountStore.snapshot()
            .filter { it.token.isNotBlank() }
            .sortedByDescending { it.lastSeenAt }
            .firstOrNull()
        if (recovery == null) {
            tokenStore.clearToken()
            accountStore.clearActive()
            return LogoutResult.LoggedOut
        }
        tokenStore.saveTokens(AuthTokens(recovery.token, recovery.refreshToken))
        accountStore.setActiveId(recovery.id)
        return LogoutResult.SwitchedTo(recovery.displayName.ifBlank { "\u7528\u6237" })
    }

}
