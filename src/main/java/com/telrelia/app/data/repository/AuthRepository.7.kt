/*
 * Switches the active account by writing the stored account's tokens and active id, then fetching
 * the profile under a 15-second limit. The prior tokens and active id are captured before any
 * write, so every failure path can roll back through restorePreviousSession. On success, the
 * trimmed profile and current tokens are persisted, and the message cache is cleared when the
 * account changes. An unauthorized failure marks the session expired and asks for re-login.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.data.chat.ChatRealtimeClient
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.AuthTokens
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.TokenStore
import com.telrelia.app.jpush.JPushHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AuthRepository(
    private val tokenStore: TokenStore,
    private val accountStore: AccountStore,
    private val messageStore: MessageStore,
) {

    companion object

    /** 切换账号：以目标账号 token 模拟登录并刷新资料 */
    suspend fun switchAccount(accountId: String): SwitchAccountResult {
        // An unknown id returns Failed before any state is touched.
        val account = accountStore.findById(accountId) ?: return SwitchAccountResult.Failed
        if (account.token.isBlank()) {
            return SwitchAccountResult.NeedReLogin(account)
        }

        // 切账号前拆除旧账号的实时连接
        ChatRealtimeClient.shared.tearDownForAccountSwitch()

        // Captured before saveTokens overwrites them; both restore paths depend on these
        // pre-switch values.
        val previous = tokenStore.currentTokens()
        val previousActiveId = accountStore.activeId()
        tokenStore.saveTokens(
            AuthTokens(
                accessToken = account.token,
                refreshToken = account.refreshToken,
            ),
        )
        accountStore.setActiveId(account.id)

        // 超时或被取消时恢复切换前的会话
        val profileResult = try {
            withTimeout(15_000L) { fetchProfileResult() }
        } catch (e: TimeoutCancellationException) {
            // NonCancellable lets the suspending restore finish even though this coroutine is
            // already cancelling.
            withContext(NonCancellable) {
                restorePreviousSession(previous, previousActiveId)
            }
            return SwitchAccountResult.Failed
        } catch (e: CancellationException) {
            withContext(NonCancellable) {
                restorePreviousSession(previous, previousActiveId)
            }
            throw e
        }

        profileResult.onSuccess { profile ->
            val trimmedNickname = profile.username.trim()
            val phoneText = profile.phone?.trim().orEmpty()
            val avatarUrlNormalized = profile.avatar?.trim()
            // Re-read after the fetch, so whatever tokens the store holds now are what gets
            // persisted.
            val capturedRefreshForPersist = tokenStore.currentTokens()
            // Wrapped so a persistence error does not turn a completed switch into a failure.
            runCatching {
                accountStore.updateAccountProfile(
                    accountId = account.id,
                    nickname = trimmedNickname.takeIf { it.isNotBlank() },
                    // avatarHint 优先用手机号, 无手机号时按 userId 兜底.
                    avatarHint = when {
                        // For example, phone " 123 " gives the hint with "123". A blank phone and
                        // user_id 0 give null.
                        phoneText.isNotBlank() -> "手机号：$phoneText"
                        profile.user_id > 0 -> "用户ID：${profile.user_id}"
                        else -> null
                    },
                    avatarImageUrl = avatarUrlNormalized,
                    token = capturedRefreshForPersist.accessToken,
                    refreshToken = capturedRefreshForPersist.refreshToken.takeIf { it.isNotBlank() },
                    userId = profile.user_id.takeIf { it > 0 },
                )
            }
            // 切换到不同账号时清空上一账号的本地消息缓存.
            if (previous.accessToken != account.token) {
                runCatching { messageStore.clear() }
            }
            // 账号切换完：让 JPush 同步新身份的 registrationID.
            JPushHelper.rebindRegistrationId()
            return SwitchAccountResult.Success
        }
        val failure = profileResult.exceptionOrNull()
        // Wrapped so a restore error cannot replace the fetch failure decided below.
        runCatching { restorePreviousSession(previous, previousActiveId) }
        if (failure == null || !isUnauthorized(failure)) return SwitchAccountResult.Failed
        runCatching { accountStore.markSessionExpired(account.id) }
        // Blank credentials make the returned account match the blank-token case at the start.
        return SwitchAccountResult.NeedReLogin(account.copy(token = "", refreshToken = ""))
    }

}
