/*
 * Holds the state of the detail page for one info item and fills it in stages. Cached detail and
 * company snapshot are shown first, then a network load replaces them and starts a follow-up load
 * of either the company snapshot or, when there is no positive company id, the poster's user
 * snapshot. Every result flows into one StateFlow of DetailUiState that all methods read and
 * change through copy. The item, company and user favorite toggles each guard with their own
 * loading flag, flip the current boolean and write the new value only after the repository call
 * returns.
 */
package com.telrelia.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.cache.DetailPageCache
import com.telrelia.app.data.repository.CompanyRepository
import com.telrelia.app.data.repository.InfoRepository
import com.telrelia.app.data.repository.UserRepository
import com.telrelia.app.data.repository.ProfileRepository
import com.telrelia.app.media.formatPrice
import com.telrelia.app.media.resolveMediaUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DetailViewModel(
    private val infoId: Int,
    private val repo: InfoRepository = InfoRepository(),
    private val companyRepo: CompanyRepository = CompanyRepository(),
    private val profileRepo: ProfileRepository = ProfileRepository(),
    private val userRepo: UserRepository = UserRepository(),
) : ViewModel() {
    /**
     * All writes go through update, which is an atomic compare-and-set, so the coroutines launched
     * below can change different fields without losing each other's changes.
     */
    private val _state = MutableStateFlow(DetailUiState())
    val state: StateFlow<DetailUiState> = _state.asStateFlow()

    /**
     * hydrateFromCache must run before load, so that load finds a non-null detail and refreshes
     * without showing the loading state.
     */
    init {
        hydrateFromCache()
        load()
    }

    private fun hydrateFromCache() {
        // With no cached detail the state stays at its defaults, and load then shows loading.
        val cachedDetail = DetailPageCache.detail(infoId) ?: return
        val companyId = cachedDetail.company?.company_id
        // The cached snapshot is read only when the cached detail has a company id; otherwise
        // companySnapshot stays null and companyFavorited stays false.
        val cachedSnapshot = companyId?.let { DetailPageCache.snapshot(it) }
        _state.update {
            it.copy(
                loading = false,
                detail = cachedDetail,
                favorited = cachedDetail.is_favor > 0,
                companySnapshot = cachedSnapshot,
                companyFavorited = cachedSnapshot != null && cachedSnapshot.is_favor > 0,
            )
        }
    }

    fun load() {
        viewModelScope.launch {
            // When a detail is already shown, the refresh is silent: loading is not raised and
            // any earlier error is not cleared here.
            val hadCache = _state.value.detail != null
            if (!hadCache) {
                _state.update { it.copy(loading = true, error = null) }
            }
            runCatching { repo.detail(infoId) }
                .onSuccess { detail ->
                    DetailPageCache.putDetail(detail)
                    // The viewed listing goes into the user's browse history.
                    launch { userRepo.recordBrowseInfoHistory(infoId) }
                    val companyId = detail.company?.company_id
                    // For example, if the state holds the snapshot for company 7 and the fresh
                    // detail still points to 7, that snapshot is kept. If the detail now points to
                    // 9, the cached snapshot for 9 is used, or null if none is cached, so another
                    // company's snapshot is not shown.
                    val snapshot = when {
                        companyId == null -> null
                        _state.value.companySnapshot?.company_id == companyId -> _state.value.companySnapshot
                        else -> DetailPageCache.snapshot(companyId)
                    }
                    _state.update {
                        it.copy(
                            loading = false,
                            detail = detail,
                            favorited = detail.is_favor > 0,
                            companySnapshot = snapshot,
                            companyFavorited = snapshot != null && snapshot.is_favor > 0,
                        )
                    }
                    // loadCompanySnapshot itself ignores ids of zero or below.
                    if (companyId != null) {
                        loadCompanySnapshot(companyId)
                    }
                    // The user snapshot is loaded only when there is no usable company. With
                    // companyId 0 and user_id 12, user 12 is loaded; with companyId 5, no user
                    // snapshot is loaded.
                    val needUserSnapshot = companyId == null || companyId <= 0
                    val userId = detail.user?.user_id ?: 0
                    if (needUserSnapshot && userId > 0) {
                        loadUserSnapshot(userId)
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // Only loading and error change, so a detail already shown from the
                        // cache stays on screen.
                        it.copy(loading = false, error = mapInfoDetailLoadMessage(error))
                    }
                }
        }
    }

    /**
     * Failures are dropped silently, and the state keeps whatever snapshot it already had.
     */
    private fun loadCompanySnapshot(companyId: Int) {
        if (companyId <= 0) return
        viewModelScope.launch {
            runCatching { companyRepo.snapshot(companyId) }
                .onSuccess { snapshot ->
                    DetailPageCache.putSnapshot(snapshot)
                    // The cache is written before this check, but the state changes only if the
                    // current detail still points to the same company, so a late response for an
                    // old company cannot overwrite it.
                    if (_state.value.detail?.company?.company_id == companyId) {
                        _state.update {
                            it.copy(
                                companySnapshot = snapshot,
                                companyFavorited = snapshot.is_favor > 0,
                            )
                        }
                    }
                }
        }
    }

    private fun loadUserSnapshot(userId: Int) {
        if (userId <= 0) return
        viewModelScope.launch {
            runCatching { profileRepo.fetchUserSnapshot(userId) }
                .onSuccess { snapshot ->
                    if (_state.value.detail?.user?.user_id == userId) {
                        _state.update {
                            it.copy(
                                userSnapshot = snapshot,
                                userFavorited = snapshot.is_favor > 0,
                            )
                        }
                    }
                }
        }
    }

    /**
     * Runs in the caller's coroutine. It returns a failure without touching state when there is no
     * detail or a toggle is already running; on success the value is the new favorited flag.
     */
    suspend fun toggleFavorite(): Result<Boolean> {
        val detail = _state.value.detail ?: return Result.failure(IllegalStateException("no detail"))
        if (_state.value.favoriteLoading) return Result.failure(IllegalStateException("favorite busy"))
        _state.update { it.copy(favoriteLoading = true) }
        // For example, favorited false gives target true, and setFavorite(info_id, true) is sent.
        val target = !_state.value.favorited
        return runCatching {
            repo.setFavorite(detail.info_id, target)
            _state.update { it.copy(favorited = target, favoriteLoading = false) }
            target
        }.onFailure {
            // On failure favorited keeps its old value; only the busy flag is cleared.
            _state.update { current -> current.copy(favoriteLoading = false) }
        }
    }

    /** 在 [viewModelScope] 内执行收藏请求。 */
    fun toggleFavoriteAsync(onResult: (Result<Boolean>) -> Unit = {}) {
        // Returns without calling onResult when busy or when there is no detail. The flag is set
        // before launch, so a second call made before the coroutine starts is rejected.
        if (_state.value.favoriteLoading || _state.value.detail == null) return
        _state.update { it.copy(favoriteLoading = true) }
        viewModelScope.launch {
            val detail = _state.value.detail
            // Detail is read again inside the coroutine; if it is null, the flag is cleared and a
            // failure is reported.
            if (detail == null) {
                _state.update { it.copy(favoriteLoading = false) }
                onResult(Result.failure(IllegalStateException("no detail")))
                return@launch
            }
            val target = !_state.value.favorited
            val result = runCatching {
                repo.setFavorite(detail.info_id, target)
                _state.update { it.copy(favorited = target, favoriteLoading = false) }
                target
            }
            if (result.isFailure) {
                _state.update { it.copy(favoriteLoading = false) }
            }
            onResult(result)
        }
    }

    /**
     * Uses the snapshot captured at call time. Returns without a callback when there is no
     * snapshot or a toggle is running.
     */
    fun toggleCompanyFavoriteAsync(onResult: (Result<Boolean>) -> Unit = {}) {
        val snapshot = _state.value.companySnapshot ?: return
        if (_state.value.companyFavoriteLoading) return
        _state.update { it.copy(companyFavoriteLoading = true) }
        viewModelScope.launch {
            val target = !_state.value.companyFavorited
            val result = runCatching {
                companyRepo.setCompanyFavorite(snapshot.company_id, target)
                _state.update {
                    it.copy(
                        companyFavorited = target,
                        companySnapshot = snapshot.copy(is_favor = when {
                            target -> 1
                            else -> 0
                        }),
                        companyFavoriteLoading = false,
                    )
                }
                target
            }
            if (result.isFailure) {
                _state.update { it.copy(companyFavoriteLoading = false) }
            }
            onResult(result)
        }
    }

    /**
     * Same pattern for the user snapshot, with the request sent through
     * companyRepo.setUserFavorite.
     */
    fun toggleUserFavoriteAsync(onResult: (Result<Boolean>) -> Unit = {}) {
        val snapshot = _state.value.userSnapshot ?: return
        if (_state.value.userFavoriteLoading) return
        _state.update { it.copy(userFavoriteLoading = true) }
        viewModelScope.launch {
            val target = !_state.value.userFavorited
            val result = runCatching {
                companyRepo.setUserFavorite(snapshot.user_id, target)
                _state.update {
                    it.copy(
                        userFavorited = target,
                        userSnapshot = snapshot.copy(is_favor = when {
                            target -> 1
                            else -> 0
                        }),
                        userFavoriteLoading = false,
                    )
                }
                target
            }
            if (result.isFailure) {
                _state.update { it.copy(userFavoriteLoading = false) }
            }
            onResult(result)
        }
    }

    /**
     * A null list gives an empty result. Entries are trimmed, blanks are dropped, and the rest are
     * resolved; any that resolve to blank are dropped too. For example, [" a.mp4 ", "", "  "]
     * yields only the resolved form of "a.mp4".
     */
    fun videoUrls(): List<String> {
        val detail = _state.value.detail ?: return emptyList()
        return detail.video_urls.orEmpty()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { resolveMediaUrl(it) }
            .filter { it.isNotBlank() }
    }

    /**
     * Returns an empty string when no detail is loaded.
     */
    fun priceText(): String {
        val detail = _state.value.detail ?: return ""
        return formatPrice(detail.price_min, detail.price_max)
    }

    /**
     * Returns InvalidUser when there is no detail or no user, and Failed when a request is already
     * running or the call throws. It returns NoPhone when the number is empty after whitespace is
     * removed, and Ready otherwise.
     */
    suspend fun requestCallPhone(): CallPhoneOutcome {
        val user = _state.value.detail?.user ?: return CallPhoneOutcome.InvalidUser
        if (_state.value.phoneLoading) return CallPhoneOutcome.Failed
        _state.update { it.copy(phoneLoading = true) }
        return try {
            // All whitespace, including inner whitespace, is removed: "12 34 56" becomes "123456",
            // and a null phone becomes empty.
            val raw = repo.phone(user.user_id).phone?.trim()?.replace(Regex("\\s+"), "").orEmpty()
            if (raw.isEmpty()) CallPhoneOutcome.NoPhone else CallPhoneOutcome.Ready(raw)
        } catch (e: Exception) {
            CallPhoneOutcome.Failed
        } finally {
            // Runs on every path after the flag was set, including exceptions. The busy early
            // return never reaches it, so that path does not clear the running request's flag.
            _state.update { it.copy(phoneLoading = false) }
        }
    }
}
