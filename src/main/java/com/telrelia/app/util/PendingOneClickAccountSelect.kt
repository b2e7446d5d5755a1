/*
 * Holds one pending one-click login result in process memory until the account picker reads it.
 * set stores it, peek reads without clearing, and consume reads and clears.
 */
package com.telrelia.app.util

import com.telrelia.app.data.api.PhoneAccountItem

/**
 * 一键登录多账号时暂存 accessToken + 账户列表，供用户选择账号。
 */
object PendingOneClickAccountSelect {

    data class Pending(
        val accessToken: String,
        val accounts: List<PhoneAccountItem>,
    )

    @Volatile
    private var pending: Pending? = null

    fun set(accessToken: String, accounts: List<PhoneAccountItem>) {
        val token = accessToken.trim()
        val list = accounts.filter { it.user_id > 0 }
        // An empty token, or no account with a positive user_id, leaves any earlier pending value
        // in place.
        if (token.isEmpty() || list.isEmpty()) return
        pending = Pending(token, list)
    }

    fun consume(): Pending? = pending.also { pending = null }

    fun peek(): Pending? = pending
}
