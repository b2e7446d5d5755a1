/*
 * Holds the UI state for one company's detail page in a single state flow, which every method
 * reads and updates through copies. On creation it shows any cached detail at once and then
 * refreshes it from the company repository. Switching tabs reloads the info list with a type
 * filter, and loadMore appends pages using the sinceId cursor from the last response. The favorite
 * toggle and the phone lookup each set a busy flag so that only one request of each kind runs at a
 * time.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.cache.DetailPageCache
import com.telrelia.app.data.repository.ChatRepository
import com.telrelia.app.data.repository.CompanyRepository
import com.telrelia.app.data.repository.InfoRepository
import com.telrelia.app.data.repository.UserRepository
import com.telrelia.app.ui.detail.CallPhoneOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanyViewModel(
    private val companyId: Int,
    private val repo: CompanyRepository = CompanyRepository(),
    private val infoRepo: InfoRepository = InfoRepository(),
    private val userRepo: UserRepository = UserRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(CompanyUiState())
    val state: StateFlow<CompanyUiState> = _state.asStateFlow()

    /**
     * The cache is read before loadDetail starts, so loadDetail finds a company already present
     * and refreshes without showing the loading state.
     */
    init {
        hydrateFromCache()
        loadDetail()
        // Current user id falls back to 0 when it cannot be resolved
        viewModelScope.launch {
            // This lookup runs alongside loadDetail, so myUserId may be set before or after the
            // detail arrives.
            val uid = runCatching { ChatRepository().currentUserId() }.getOrDefault(0)
            _state.update { it.copy(myUserId = uid) }
        }
    }

    private fun hydrateFromCache() {
        // With no cache entry the state keeps its defaults and loadDetail alone fills it.
        val cached = DetailPageCache.companyDetail(companyId) ?: return
        _state.update {
            it.copy(
                loading = false,
                company = cached.company,
                favorited = cached.is_favor > 0,
                items = cached.items,
                members = cached.members,
                sinceId = cached.since_id,
                hasMore = cached.since_id.isNotBlank() && cached.items.isNotEmpty()
            )
        }
    }

    fun loadDetail() {
        viewModelScope.launch {
            // The loading state and a cleared error appear only when nothing is on screen yet. A
            // failed refresh over cached content still sets error and keeps the old data.
            if (_state.value.company == null) {
                _state.update { it.copy(loading = true, error = null) }
            }
            runCatching { repo.detail(companyId) }
                .onSuccess { data ->
                    DetailPageCache.putCompanyDetail(data)
                    // The viewed company goes into the user's browse history (type 1).
                    launch { userRepo.recordBrowseHistory(browseType = 1, itemId = companyId) }
                    _state.update {
                        it.copy(
                            loading = false,
                            company = data.company,
                            favorited = data.is_favor > 0,
                            items = if (it.activeTab == CompanyInfoTab.All) data.items else it.items,
                            sinceId = if (it.activeTab == CompanyInfoTab.All) data.since_id else it.sinceId,
                            hasMore = if (it.activeTab == CompanyInfoTab.All) data.since_id.isNotBlank() && data.items.isNotEmpty() else it.hasMore,
                            members = data.members,
                            canInvite = data.can_invite
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = mapCompanyDetailLoadMessage(e)) }
                }
        }
    }

    fun selectTab(tab: CompanyInfoTab) {
        // Picking the tab that is already active sends no tracking event and makes no request.
        if (_state.value.activeTab == tab) return
        BehaviorTracker.track(
            "info_type_switch",
            mapOf(
                "source" to "company",
                "company_id" to companyId,
                "tab" to when (tab) {
                    CompanyInfoTab.All -> "all"
                    CompanyInfoTab.Supply -> "supply"
                    CompanyInfoTab.Purchase -> "purchase"
                },
                "info_type" to (toTypeFilter(tab) ?: -1)
            )
        )
        // The old items stay visible until the filtered list replaces them on success.
        _state.update { it.copy(activeTab = tab, loading = true) }
        viewModelScope.launch {
            runCatching { repo.infos(companyId, type = toTypeFilter(tab)) }
                .onSuccess { data ->
                    // A reply for a tab that is no longer active is dropped.
                    _state.update {
                        if (it.activeTab != tab) return@update it
                        it.copy(
                            loading = false,
                            items = data.items,
                            sinceId = data.since_id,
                            hasMore = data.since_id.isNotBlank() && data.items.isNotEmpty()
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        if (it.activeTab != tab) return@update it
                        it.copy(
                            loading = false,
                            error = mapHttpFailureMessage(e, "加载失败")
                        )
                    }
                }
        }
    }

    fun loadMore() {
        val s = _state.value
        // s is a snapshot taken here; the request and the merge below both use its cursor, filter
        // and items.
        if (s.loadingMore || !s.hasMore || s.sinceId.isBlank()) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            // The snapshot's cursor asks for the next page, and the active tab's filter is kept.
            runCatching { repo.infos(companyId, s.sinceId, toTypeFilter(s.activeTab)) }
                .onSuccess { data ->
                    _state.update {
                        if (it.sinceId != s.sinceId || it.activeTab != s.activeTab) it.copy(loadingMore = false)
                        else it.copy(
                            loadingMore = false,
                            items = it.items + data.items,
                            sinceId = data.since_id,
                            hasMore = data.since_id.isNotBlank() && data.items.isNotEmpty()
                        )
                    }
                }
                .onFailure {
                    // On failure sinceId and hasMore stay as they were, so the next call asks for
                    // the same page again.
                    _state.update { x -> x.copy(loadingMore = false) }
                }
        }
    }

    /** 收藏/取消 */
    fun toggleFavorite(onResult: (String) -> Unit) {
        // The flag is set before launching, so a second tap returns here instead of sending a
        // duplicate request.
        if (_state.value.favoriteLoading) return
        _state.update { it.copy(favoriteLoading = true) }
        viewModelScope.launch {
            // The target is the opposite of the current value. For example, favorited false sends
            // true, and the state flips only after the request succeeds.
            val target = !_state.value.favorited
            runCatching { repo.setCompanyFavorite(companyId, target) }.fold(
                onSuccess = {
                    _state.update { it.copy(favoriteLoading = false, favorited = target) }
                    onResult(if (target) "收藏成功" else "取消收藏成功")
                },
                onFailure = { e ->
                    _state.update { it.copy(favoriteLoading = false) }
                    onResult(mapHttpFailureMessage(e, "操作失败"))
                }
            )
        }
    }

    /** 拉取负责人电话（返回给 UI 跳转拨号） */
    suspend fun requestCallPhone(): CallPhoneOutcome {
        // A missing company or user_id gives InvalidUser without any request.
        val uid = _state.value.company?.user_id ?: return CallPhoneOutcome.InvalidUser
        return requestCallPhoneFor(uid)
    }

    /** 拉取指定用户电话 */
    suspend fun requestCallPhoneFor(userId: Int): CallPhoneOutcome {
        if (userId <= 0) return CallPhoneOutcome.InvalidUser
        // A lookup that is already running makes this call return Failed at once instead of
        // waiting.
        if (_state.value.phoneLoading) return CallPhoneOutcome.Failed
        _state.update { it.copy(phoneLoading = true) }
        return try {
            val raw = infoRepo.phone(userId).phone
            // All whitespace is removed, for example " 12 34 " becomes "1234". A null or blank
            // phone becomes empty and gives NoPhone.
            val normalized = raw?.trim()?.replace(Regex("\\s+"), "").orEmpty()
            if (normalized.isEmpty()) CallPhoneOutcome.NoPhone else CallPhoneOutcome.Ready(normalized)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            CallPhoneOutcome.Failed
        } finally {
            // The busy flag is cleared on every path, including when an exception was caught.
            _state.update { it.copy(phoneLoading = false) }
        }
    }

    /**
     * Maps each tab to the repository's type filter, where null means no filter.
     */
    private fun toTypeFilter(tab: CompanyInfoTab): Int? = when (tab) {
        CompanyInfoTab.All -> null
        CompanyInfoTab.Supply -> 0
        CompanyInfoTab.Purchase -> 1
    }
}
