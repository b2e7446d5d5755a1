/*
 * Compose glue for the Mine screen. Two helpers expose the stored token and mock user as Compose
 * state. MineHeaderLoader feeds session changes from the token and account stores into
 * MineViewModel, and it runs a forced refresh whenever a SavedStateHandle flag is set. The
 * remaining functions map profile and account data to header users and merge recommendation pages.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.IndexHeaderUser
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.UserCompanyProfile
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.SavedAccount
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

const val MINE_PROFILE_REFRESH_KEY = "mine_profile_refresh"

/**
 * A blank username becomes null, and company_id is kept only when it is positive.
 */
internal fun UserCompanyProfile.toMineHeaderUser(): IndexHeaderUser {
    return IndexHeaderUser(
        user_id = user_id,
        user_avatar = avatar,
        username = username.ifBlank { null },
        company_id = company_id.takeIf { it > 0 },
    )
}

@Composable
fun rememberMineToken(): String {
    val tokenStore = TelreliaApp.instance.tokenStore
    // The value is "" until the flow first emits, so early compositions look logged out.
    return tokenStore.tokenFlow.collectAsState(initial = "").value
}

@Composable
fun rememberMockUser(): MockUserProfile? {
    val tokenStore = TelreliaApp.instance.tokenStore
    return tokenStore.mockUserFlow
        .collectAsState(initial = null as MockUserProfile?)
        .value
}

@Composable
fun MineHeaderLoader(
    model: MineViewModel = viewModel(),
    handle: SavedStateHandle? = null,
) {
    // The effect is keyed on the model, so collection restarts only for a different model
    // instance.
    LaunchedEffect(model) {
        runCatching {
            val tokenStore = TelreliaApp.instance.tokenStore
            val accountStore = TelreliaApp.instance.accountStore
            combine(
                tokenStore.tokenFlow,
                accountStore.activeAccountIdFlow,
                accountStore.accountsFlow,
            ) { token, activeId, accounts ->
                val account = when {
                    // A token-matched account wins, with the active id as fallback. For example,
                    // token "t" with no match and activeId "a" selects the account whose id is
                    // "a".
                    token.isNotBlank() -> accounts.firstOrNull { it.token == token && it.token.isNotBlank() }
                        ?: accounts.firstOrNull { activeId.isNotBlank() && it.id == activeId }
                    activeId.isNotBlank() -> accounts.firstOrNull { it.id == activeId }
                    else -> null
                }
                // The account is carried through, but an account edit under the same token and id
                // emits nothing.
                Triple(token, activeId, account)
            }
                // Only token or active id changes count as a new session.
                .distinctUntilChanged { a, b -> a.first == b.first && a.second == b.second }
                .collect { (token, activeId, account) ->
                    runCatching { model.onSessionChanged(token, activeId, account) }
                }
        }
    }

    LaunchedEffect(handle) {
        if (handle == null) return@LaunchedEffect
        runCatching {
            // The flag is reset after each refresh because StateFlow drops repeated equal values,
            // so a second true would otherwise be ignored.
            handle.getStateFlow(MINE_PROFILE_REFRESH_KEY, false).collect { shouldRefresh ->
                if (shouldRefresh) {
                    runCatching { model.refresh(force = true) }
                    handle.set(MINE_PROFILE_REFRESH_KEY, false)
                }
            }
        }
    }

}

internal fun SavedAccount?.toHeaderUser(): IndexHeaderUser? {
    val a = this ?: return null
    // With no name, no avatar and no positive userId, the account yields no header user.
    if (a.displayName.isBlank() && a.avatarUrl.isBlank() && a.userId <= 0) return null
    return IndexHeaderUser(
        user_id = a.userId,
        user_avatar = a.avatarUrl.ifBlank { null },
        username = a.displayName.ifBlank { null },
        company_id = null,
    )
}

internal fun mergeRecommendItems(
    current: List<IndexInformationItem>,
    next: List<IndexInformationItem>,
): List<IndexInformationItem> {
    // distinctBy keeps the first occurrence, so current items win. For example, ids [1,2] plus
    // [2,3] give [1,2,3].
    return (current + next).distinctBy { it.info_id }
}
