package com.telrelia.app.data.repository

import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.AuthTokens
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.local.TokenStore
import com.telrelia.app.jpush.JPushHelper
import kotlinx.coroutines.flow.first

class AuthRepository(
  private val tokenStore: TokenStore,
  private val accountStore: AccountStore,
  private val messageStore: MessageStore,
) {
  companion object

  /** 覆盖本地登录态。 */
  private suspend fun applyNewSession(tokens: AuthTokens, afterSave: suspend () -> Unit) {
    messageStore.clear()
    tokenStore.saveTokens(tokens)
    afterSave()
    runCatching { MessageRepository().refreshUnreadCount(force = true) }
    JPushHelper.rebindRegistrationId()
  }

  /** 登录成功后拉取用户资料并写入账号列表。 */
  private suspend fun persistAccountAfterLogin(
    hintName: String,
    hintSubtitle: String,
    forcedUserId: Int? = null,
  ) {
    val tokens = tokenStore.currentTokens()
    if (tokens.accessToken.isBlank()) return
    val profile = runCatching { ProfileRepository().fetchUserProfile() }.getOrNull()
    val userId = forcedUserId?.takeIf { it > 0 } ?: profile?.user_id?.takeIf { it > 0 } ?: 0
    val accountId = when {
      userId > 0 -> "u_$userId"
      else -> "t_${tokens.accessToken.hashCode().toUInt()}"
    }
    val name = profile?.username?.trim()?.ifBlank { null } ?: hintName
    val subtitle = when {
      !profile?.phone.isNullOrBlank() -> "手机号：${profile?.phone}"
      hintSubtitle.isNotBlank() -> hintSubtitle
      userId > 0 -> "用户ID：$userId"
      else -> ""
    }
    accountStore.upsert(
      SavedAccount(
        id = accountId,
        userId = userId,
        token = tokens.accessToken,
        refreshToken = tokens.refreshToken,
        displayName = name.ifBlank { "用户" },
        subtitle = subtitle,
        avatar = profile?.avatar?.trim().orEmpty(),
      ),
    )
  }

  suspend fun ensureCurrentAccountRecorded() {
    val token = tokenStore.tokenFlow.first()
    if (token.isBlank()) return
    if (accountStore.snapshot().any { it.token == token }) return
    persistAccountAfterLogin(hintName = "用户", hintSubtitle = "")
  }

  /** 当前会话是否属于该 userId（本地有 token 且已登记该账号）。 */
  suspend fun isLiveSessionUser(userId: Int): Boolean {
    if (userId <= 0) return false
    val token = tokenStore.tokenFlow.first()
    if (token.isBlank()) return false
    return accountStore.snapshot().any { it.userId == userId && it.token == token }
  }

  /**
   * 若该 userId 在本机有已保存账号且非当前会话，立即切换。
   * 找不到可用账号时返回 null。
   */
  suspend fun tryActivateLocalUser(userId: Int): SwitchAccountResult? {
    if (userId <= 0) return null
    if (isLiveSessionUser(userId)) return SwitchAccountResult.Success
    val account = accountStore.snapshot().firstOrNull { it.userId == userId && it.token.isNotBlank() }
      ?: return null
    return switchAccount(account.id)
  }

}
