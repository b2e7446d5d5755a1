/*
 * Keeps at most eight saved accounts as one JSON-encoded list in a Preferences DataStore,
 * alongside the id of the active account. Every change runs inside a single DataStore edit that
 * decodes the list, transforms it and writes it back, so these read-modify-write steps cannot
 * interleave. Observers read the list through a flow sorted most-recently-used first, and an empty
 * string from the active-id flow means no account is active. Stored JSON that cannot be read
 * decodes to an empty list, so the next write replaces it.
 */
package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.telrelia.app.config.EnvStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stores the list of saved accounts so the user can quick-switch between them,
 * and tracks which one is currently active.
 */
// dataStore 委托必须在模块顶层（文件级）声明
/**
 * 已保存账号库：文件名由 [EnvStorage.dataStoreName] 解析。
 */
internal val Context.accountDataStore: DataStore<Preferences> by preferencesDataStore(name = EnvStorage.dataStoreName("saved_accounts"))

class AccountStore(private val context: Context) {

    companion object {
        private const val MAX_ACCOUNTS = 8
    }

    private val listKey = stringPreferencesKey("accounts_json")
    private val activeIdKey = stringPreferencesKey("active_account_id")

    private val json = Json { ignoreUnknownKeys = true }

    // Sorting happens on read, so the stored order does not affect observers; the lastUsedAt bumps
    // made by the writers decide which account comes first.
    val accountsFlow: Flow<List<SavedAccount>> = context.accountDataStore.data.map { prefs ->
        decode(prefs[listKey]).sortedByDescending { it.lastUsedAt }
    }

    val activeAccountIdFlow: Flow<String> = context.accountDataStore.data.map { prefs ->
        prefs[activeIdKey] ?: ""
    }

    suspend fun snapshot() = accountsFlow.first()
    suspend fun activeId() = context.accountDataStore.data.first()[activeIdKey] ?: ""

    suspend fun upsert(account: SavedAccount) {
        context.accountDataStore.edit { prefs ->
            val list = decode(prefs[listKey]).filter {
                // Drops any entry with the same id and, when the incoming userId is positive, any
                // entry with the same userId, so one user is never listed twice under different
                // ids. For example, saving id "b" with userId 7 removes an older entry "a" that
                // also has userId 7.
                it.id != account.id && (account.userId <= 0 || it.userId != account.userId)
            }
            val merged = buildList {
                add(account.copy(lastUsedAt = System.currentTimeMillis()))
                addAll(list.sortedByDescending { it.lastUsedAt })
            }.take(MAX_ACCOUNTS)
            prefs[listKey] = encode(merged)
            prefs[activeIdKey] = account.id
        }
    }

    suspend fun setActiveId(id: String) {
        context.accountDataStore.edit { prefs ->
            prefs[activeIdKey] = id
            // bump last-used so the account list sorts it first
            val list = decode(prefs[listKey]).map {
                // If no entry has this id, the active id is still set and the list is rewritten
                // unchanged.
                if (it.id == id) it.copy(lastUsedAt = System.currentTimeMillis()) else it
            }
            prefs[listKey] = encode(list)
        }
    }

    suspend fun markSessionExpired(id: String) {
        context.accountDataStore.edit { prefs ->
            val list = decode(prefs[listKey]).map {
                // Clears only the credentials and keeps the entry listed; the active id is cleared
                // only if it points at this account.
                if (it.id == id) it.copy(token = "", refreshToken = "") else it
            }
            prefs[listKey] = encode(list)
            if (prefs[activeIdKey] == id) {
                prefs.remove(activeIdKey)
            }
        }
    }

    suspend fun updateAccountProfile(
        id: String,
        displayName: String? = null,
        subtitle: String? = null,
        avatarUrl: String? = null,
        token: String? = null,
        refreshToken: String? = null,
        userId: Int? = null,
    ) {
        context.accountDataStore.edit { prefs ->
            val list = decode(prefs[listKey]).map { account ->
                if (account.id != id) account else {
                    // A null argument leaves its field unchanged, and blank strings and a
                    // non-positive userId are ignored as well. Tokens are the exception: an empty
                    // string is accepted and clears them. lastUsedAt is bumped even when nothing
                    // else changes.
                    account.copy(
                        userId = userId?.takeIf { it > 0 } ?: account.userId,
                        token = token ?: account.token,
                        refreshToken = refreshToken ?: account.refreshToken,
                        displayName = displayName?.takeIf { it.isNotBlank() } ?: account.displayName,
                        subtitle = subtitle?.takeIf { it.isNotBlank() } ?: account.subtitle,
                        avatarUrl = avatarUrl?.takeIf { it.isNotBlank() } ?: account.avatarUrl,
                        lastUsedAt = System.currentTimeMillis(),
                    )
                }
            }
            prefs[listKey] = encode(list)
        }
    }

    // Searches the sorted snapshot, so it reflects the latest committed edit.
    suspend fun findById(id: String) = snapshot().firstOrNull { it.id == id }

    suspend fun remove(id: String) {
        context.accountDataStore.edit { prefs ->
            val list = decode(prefs[listKey]).filter { it.id != id }
            prefs[listKey] = encode(list)
            if (prefs[activeIdKey] == id) prefs.remove(activeIdKey)
        }
    }

    suspend fun clearActive() {
        context.accountDataStore.edit { prefs ->
            prefs.remove(activeIdKey)
        }
    }

    private fun decode(raw: String?): List<SavedAccount> = if (raw.isNullOrBlank()) {
        emptyList()
    } else {
        // Any decode failure yields an empty list, and because writers re-encode their result, a
        // corrupt stored value is replaced by the edited list and its old entries are lost.
        runCatching {
            json.decodeFromString(ListSerializer(SavedAccount.serializer()), raw)
        }.getOrElse { emptyList() }
    }

    private fun encode(list: List<SavedAccount>): String {
        return json.encodeToString(ListSerializer(SavedAccount.serializer()), list)
    }
}
