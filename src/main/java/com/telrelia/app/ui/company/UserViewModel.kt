/*
 * Holds the state of one user's page and changes it through repository calls launched in
 * viewModelScope. Every method writes into a single UserUiState flow that the UI observes.
 * Construction loads the profile with its first page of items. selectTab replaces the list with
 * the first page for another type filter, and loadMore appends pages using the sinceId cursor from
 * the last response. Favoriting and phone lookup each have their own busy flag, which stops
 * overlapping calls.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.CompanyRepository
import com.telrelia.app.data.repository.InfoRepository
import com.telrelia.app.data.repository.UserRepository
import com.telrelia.app.data.repository.ProfileRepository
import com.telrelia.app.ui.detail.CallPhoneOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UserViewModel(
    private val userId: Int,
    private val profileRepo: ProfileRepository = ProfileRepository(),
    private val infoRepo: InfoRepository = InfoRepository(),
    private val companyRepo: CompanyRepository = CompanyRepository(),
    private val userRepo: UserRepository = UserRepository(),
) : ViewModel() {
    private val _state = MutableStateFlow(UserUiState())
    val state: StateFlow<UserUiState> = _state.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Loading is raised only while no profile is shown, so a reload keeps the current
            // content on screen.
            if (_state.value.profile == null) {
                _state.update { it.copy(loading = true, error = null) }
            }
            val result = runCatching {
                profileRepo.fetchUserProfileById(userId)!!
            }
            result
                .onSuccess { data ->
                    // The viewed profile goes into the user's browse history (type 2).
                    launch { userRepo.recordBrowseHistory(browseType = 2, itemId = userId) }
                    _state.update {
                        it.copy(
                            loading = false,
                            error = null,
                            profile = data.profile,
                            items = data.items,
                            sinceId = data.sinceId,
                            hasMore = data.sinceId != "-1" && data.items.isNotEmpty(),
                            favorited = data.is_favor > 0,
                        )
                    }
                }.onFailure { e ->
                    _state.update {
                        it.copy(
                            loading = false,
                            error = e.message ?: "加载用户信息失败",
                        )
                    }
                }
        }
    }

    fun toggleFavorite(onResult: (String) -> Unit) {
        // The flag is checked and set before launching, so a second tap during a request returns
        // at once.
        if (_state.value.favoriteLoading) return
        _state.update { it.copy(favoriteLoading = true) }
        viewModelScope.launch {
            // The target is the flip of the shown value, and it is stored only after the server
            // accepts it, so a failure keeps the old value.
            val nextFavorited = !_state.value.favorited
            val result = runCatching {
                companyRepo.setUserFavorite(userId, nextFavorited)
            }
            result
                .onSuccess {
                    _state.update { it.copy(favorited = nextFavorited, favoriteLoading = false) }
                    onResult(if (nextFavorited) "收藏成功" else "取消收藏成功")
                }.onFailure { e ->
                    _state.update { it.copy(favoriteLoading = false) }
                    onResult(mapHttpFailureMessage(e, "操作失败"))
                }
        }
    }

    fun selectTab(tab: UserInfoTab) {
        if (_state.value.activeTab == tab) return
        // Changing tab reloads the list from its first page by passing a null cursor.
        _state.update { it.copy(activeTab = tab, loading = true) }
        viewModelScope.launch {
            val result = runCatching {
                infoRepo.loadUserPublishedItems(userId, null, toTypeFilter(tab))
            }
            result
                .onSuccess { data ->
                    // A reply for a tab that is no longer active is dropped.
                    _state.update {
                        if (it.activeTab != tab) return@update it
                        it.copy(
                            loading = false,
                            items = data.items,
                            sinceId = data.since_id,
                            hasMore = data.since_id != "-1" && data.items.isNotEmpty(),
                        )
                    }
                }.onFailure { e ->
                    _state.update {
                        if (it.activeTab != tab) return@update it
                        it.copy(loading = false, error = mapHttpFailureMessage(e, "加载失败"))
                    }
                }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Returns when a page is already loading, the end has been reached, or there is no cursor
        // to continue from.
        if (s.loadingMore || !s.hasMore || s.sinceId.isBlank()) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            val result = runCatching {
                infoRepo.loadUserPublishedItems(userId, s.sinceId, toTypeFilter(s.activeTab))
            }
            result
                .onSuccess { data ->
                    _state.update {
                        if (it.activeTab != s.activeTab) return@update it.copy(loadingMore = false)
                        it.copy(
                            items = it.items + data.items,
                            sinceId = data.since_id,
                            hasMore = data.since_id != "-1" && data.items.isNotEmpty(),
                            loadingMore = false,
                        )
                    }
                }.onFailure {
                    // Only the flag is cleared, so the list and cursor stay and a later loadMore
                    // retries the same page.
                    _state.update { st -> st.copy(loadingMore = false) }
                }
        }
    }

    suspend fun requestCallPhone(): CallPhoneOutcome {
        val profile = _state.value.profile ?: return CallPhoneOutcome.InvalidUser
        val uid = profile.user_id
        // A missing profile or a non-positive user_id gives InvalidUser without a request.
        if (uid <= 0) return CallPhoneOutcome.InvalidUser
        // A lookup already in flight makes this call return Failed instead of waiting for it.
        if (_state.value.phoneLoading) return CallPhoneOutcome.Failed
        _state.update { it.copy(phoneLoading = true) }
        return try {
            val raw = infoRepo.phone(uid).phone
            // All whitespace is removed, so " 123 456 " becomes "123456". A null or blank value
            // becomes empty and yields NoPhone.
            val phone =
                raw
                    ?.trim()
                    ?.replace(Regex("\\s+"), "")
                    .orEmpty()
            if (phone.isEmpty()) CallPhoneOutcome.NoPhone else CallPhoneOutcome.Ready(phone)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            CallPhoneOutcome.Failed
        } finally {
            // Runs on every path, so phoneLoading never stays true after a success or an error.
            _state.update { it.copy(phoneLoading = false) }
        }
    }

    // Maps a tab to the server's type filter (-1 means all types).
    private fun toTypeFilter(tab: UserInfoTab): Int =
        when (tab) {
            UserInfoTab.All -> -1
            UserInfoTab.Supply -> 0
            UserInfoTab.Purchase -> 1
        }
}
