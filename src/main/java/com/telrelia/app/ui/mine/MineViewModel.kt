/*
 * Backs the mine screen with four observable states: the profile header, a recommendation feed,
 * trade order counts and the user's company list. onSessionChanged is the entry point: it binds a
 * token and active account id, resets per-session state, and starts the profile, company and
 * recommendation loads. Each profile or company load captures sessionGeneration when it starts and
 * drops its result if the session changed before it finished. Recommendation state is cached per
 * info type in recommendCache, so switching types restores the list, cursor and error without
 * refetching. Reload, refresh and load-more all write their settled result back to that cache.
 */
package com.telrelia.app.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.api.TradeOrderCountsData
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.data.repository.HomeRepository
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.data.repository.ProfileRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.IndexHeaderUser
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.UserCompanyProfile
import com.telrelia.app.data.local.MockUserProfile
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The repositories are created by default, but a caller can pass its own instances through the
 * constructor.
 */
class MineViewModel(
    private val profileRepo: ProfileRepository = ProfileRepository(),
    private val homeRepo: HomeRepository = HomeRepository(),
    private val orderRepo: OrderRepository = OrderRepository(),
    private val companyRepo: CompanyInviteRepository = CompanyInviteRepository()
) : ViewModel() {
    /**
     * Keyed by info type; each entry holds the last settled list, cursor, hasMore and error.
     * Nothing in this class removes entries, so cached feeds survive logout and account switches.
     */
    private val recommendCache = mutableMapOf<Int, RecommendTypeCache>()

    private val _header = MutableStateFlow(MineHeaderState())
    val header = _header.asStateFlow()

    private val _recommend = MutableStateFlow(MineRecommendState())
    val recommend = _recommend.asStateFlow()

    private val _orderCounts = MutableStateFlow(TradeOrderCountsData())
    val orderCounts: StateFlow<TradeOrderCountsData> = _orderCounts.asStateFlow()

    /**
     * Null means no list has arrived for this session yet. An empty list is a real answer, and
     * ensureMyCompaniesLoaded treats the two differently.
     */
    private val _myCompanies = MutableStateFlow<List<MyCompanyItem>?>(null)
    val myCompanies: StateFlow<List<MyCompanyItem>?> = _myCompanies.asStateFlow()

    private var profileLoaded = false
    private var myCompaniesLoaded = false
    /**
     * Null means no session was ever bound, while an empty string means the screen was bound in a
     * logged-out state. The blank-token branch of onSessionChanged relies on that difference.
     */
    private var boundToken: String? = null
    private var boundActiveId: String? = null
    /**
     * Incremented on every account switch and every clear. Async callbacks compare it with the
     * value they captured to detect a session change.
     */
    private var sessionGeneration = 0
    private var refreshJob: Job? = null
    private var myCompaniesJob: Job? = null
    private var recommendJob: Job? = null
    /**
     * Cursor of the load-more request now running, used to refuse a second request for the same
     * page.
     */
    private var loadMoreSinceIdInFlight: String? = null

    fun onSessionChanged(
        token: String,
        activeAccountId: String = boundActiveId.orEmpty(),
        optimisticAccount: SavedAccount? = null,
        force: Boolean = false,
    ) {
        // A first logged-out bind (nothing bound, no profile, no header user) only resets the
        // cheap states and does not bump the generation. Any other blank token tears down a real
        // session through clearProfile.
        if (token.isBlank()) {
            if (boundToken.isNullOrEmpty() && !profileLoaded && _header.value.user == null) {
                boundToken = ""
                boundActiveId = ""
                _orderCounts.value = TradeOrderCountsData()
                resetMyCompanies()
            } else {
                clearProfile()
            }
            ensureRecommendLoaded()
            return
        }

        val sameToken = boundToken == token
        val sameActive = boundActiveId == activeAccountId
        // The same session with its profile loaded and the current feed cached needs no work at
        // all.
        if (sameToken && sameActive && !force && profileLoaded && isCurrentRecommendCached()) return

        if (sameToken && sameActive) {
            // For the same session, the profile is refetched only when forced or when it never
            // loaded. The company list and the feed are still topped up.
            if (force || !profileLoaded) refresh(force = force || !profileLoaded)
            ensureMyCompaniesLoaded()
            ensureRecommendLoaded()
            return
        }

        // Reached when the token or the account differs, for example the same token with
        // activeAccountId moving from "a" to "b".
        boundToken = token
        boundActiveId = activeAccountId
        profileLoaded = false
        // Bumped before any load is launched, so in-flight callbacks from the previous session
        // fail their generation check.
        sessionGeneration += 1
        // Shows the optimistic account right away, marked resolving, so the header is not blank
        // while the profile loads.
        _header.update {
            MineHeaderState(
                user = optimisticAccount.toHeaderUser(),
                resolving = true,
            )
        }
        _orderCounts.value = TradeOrderCountsData()
        resetMyCompanies()
        refresh(force = true)
        refreshMyCompanies(force = true)
        ensureRecommendLoaded()
    }

    /**
     * Counts require a bound token. A failed fetch leaves the previous counts in place.
     */
    fun refreshOrderCounts() {
        val token = boundToken
        if (token.isNullOrBlank()) {
            _orderCounts.value = TradeOrderCountsData()
            return
        }
        val generation = sessionGeneration
        viewModelScope.launch {
            runCatching { orderRepo.counts() }
                .onSuccess { if (generation == sessionGeneration) _orderCounts.value = it }
        }
    }

    fun ensureMyCompaniesLoaded() {
        // A non-null list counts as loaded even if the flag was reset elsewhere.
        if (myCompaniesLoaded || _myCompanies.value != null) return
        refreshMyCompanies(force = false)
    }

    fun refreshMyCompanies(force: Boolean = false) {
        val token = boundToken
        if (token.isNullOrBlank()) {
            resetMyCompanies()
            return
        }
        if (!force && myCompaniesLoaded) return
        val generation = sessionGeneration
        // Cancelling the previous job keeps an older request from overwriting a newer one. A
        // failure leaves the list null and the flag false, so a later ensureMyCompaniesLoaded
        // retries.
        myCompaniesJob?.cancel()
        myCompaniesJob = viewModelScope.launch {
            runCatching { companyRepo.myCompanies() }
                .onSuccess { list ->
                    if (generation != sessionGeneration) return@onSuccess
                    myCompaniesLoaded = true
                    _myCompanies.value = list
                }
        }
    }

    private fun resetMyCompanies() {
        myCompaniesJob?.cancel()
        myCompaniesJob = null
        myCompaniesLoaded = false
        _myCompanies.value = null
    }

    fun refresh(force: Boolean = false) {
        // Without force, a loaded profile is never refetched.
        if (profileLoaded && !force) return
        val generation = sessionGeneration
        // Token and account are captured at launch. A blank captured value skips its own check in
        // the success guard below.
        val tokenAtStart = boundToken.orEmpty()
        val activeAtStart = boundActiveId.orEmpty()
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // Resolving is set here only when there is no user to show. A header that already has
            // a user keeps its flag unchanged.
            if (_header.value.user == null) {
                _header.update { it.copy(resolving = true) }
            }
            runCatching {
                profileRepo.fetchUserProfile()
            }.onSuccess { profile ->
                if (generation != sessionGeneration ||
                    (tokenAtStart.isNotBlank() && boundToken != tokenAtStart) ||
                    (activeAtStart.isNotBlank() && boundActiveId != activeAtStart)
                ) {
                    // Drops the profile if the generation, the token or the account changed while
                    // the request was running.
                    return@onSuccess
                }
                profileLoaded = true
                val mapped = profile.toMineHeaderUser()
                _header.update {
                    it.copy(user = mapped, resolving = false)
                }
                // Persisting to the account store runs in its own runCatching. A failure there is
                // swallowed after the header has already been updated.
                runCatching {
                    val store = TelreliaApp.instance.accountStore
                    // Prefers the store's current active id and falls back to the account captured
                    // at launch. A blank name becomes null, and only a positive user_id is
                    // written.
                    val targetId = store.activeId().takeIf { !it.isNullOrBlank() } ?: activeAtStart
                    if (targetId.isNotBlank()) {
                        store.updateAccountProfile(
                            id = targetId,
                            displayName = profile.username.trim().ifBlank { null },
                            avatarUrl = profile.avatar?.trim(),
                            userId = profile.user_id.takeIf { id -> id > 0 },
                        )
                    }
                }
            }.onFailure {
                // Clears the spinner only for the same session with no profile yet. Any optimistic
                // user already in the header stays visible.
                if (generation == sessionGeneration && !profileLoaded) {
                    _header.update { it.copy(resolving = false) }
                }
            }
        }
    }

    fun ensureRecommendLoaded() {
        // A cache hit restores the saved state. A settled state with items or an error seeds the
        // cache. Anything else triggers a fetch.
        val infoType = _recommend.value.infoType
        val cached = recommendCache[infoType]
        when {
            cached != null -> applyRecommendCache(infoType, cached)
            !_recommend.value.loading && (_recommend.value.items.isNotEmpty() || _recommend.value.error != null) -> {
                putRecommendCache(_recommend.value)
            }
            else -> reloadRecommend(infoType)
        }
    }

    fun reloadRecommend(infoType: Int = _recommend.value.infoType) {
        recommendJob?.cancel()
        recommendJob = viewModelScope.launch {
            _recommend.update {
                it.copy(
                    loading = it.infoType != infoType || it.items.isEmpty(),
                    loadingMore = false,
                    infoType = infoType,
                    error = null,
                )
            }
            runCatching {
                homeRepo.loadInfoList(infoType, true, null, "0")
            }.onSuccess { result ->
                if (_recommend.value.infoType != infoType) return@onSuccess
                // Results for a type the user has since left are ignored.
                val nextSince = result.since_id.trim()
                val resolved = MineRecommendState(
                    items = result.items,
                    sinceId = nextSince,
                    hasMore = hasNextSince(nextSince) && result.items.isNotEmpty(),
                    infoType = infoType,
                    loading = false,
                    refreshing = false,
                    error = null,
                )
                _recommend.value = resolved
                putRecommendCache(resolved)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (_recommend.value.infoType != infoType) return@onFailure
                _recommend.update {
                    // The HTTP failure is mapped to a message, with the given fallback text.
                    it.copy(loading = false, refreshing = false, error = error.mapHttpFailureMessage("加载失败"))
                }
            }
        }
    }

    /** 保留当前列表重新拉取推荐；已登录时同时刷新资料。 */
    fun refreshRecommend() {
        val infoType = _recommend.value.infoType
        // Only one pull-to-refresh can run at a time.
        if (_recommend.value.refreshing) return
        // Clearing the in-flight cursor lets a load-more start once the refreshed list arrives.
        loadMoreSinceIdInFlight = null
        recommendJob?.cancel()
        val tokenAtStart = boundToken.orEmpty()
        if (tokenAtStart.isNotBlank()) {
            // The profile is refreshed alongside the feed only when a token is bound.
            refresh(force = true)
        }
        recommendJob = viewModelScope.launch {
            _recommend.update {
                it.copy(
                    infoType = infoType,
                    loading = false,
                    loadingMore = false,
                    refreshing = true,
                    error = null,
                )
            }
            runCatching {
                homeRepo.loadInfoList(infoType, true, null, "0")
            }.onSuccess { result ->
                if (_recommend.value.infoType != infoType) return@onSuccess
                val nextSince = result.since_id.trim()
                val resolved = MineRecommendState(
                    items = result.items,
                    sinceId = nextSince,
                    hasMore = hasNextSince(nextSince) && result.items.isNotEmpty(),
                    infoType = infoType,
                    loading = false,
                    refreshing = false,
                    error = null,
                )
                _recommend.value = resolved
                putRecommendCache(resolved)
            }.onFailure { error ->
                if (_recommend.value.infoType != infoType) return@onFailure
                _recommend.update { current ->
                    current.copy(
                        refreshing = false,
                        error = if (current.items.isEmpty()) error.mapHttpFailureMessage("加载失败") else current.error,
                    )
                }
            }
        }
    }

    fun selectRecommendInfoType(type: Int) {
        if (_recommend.value.infoType == type) return
        BehaviorTracker.track("info_type_switch", mapOf("source" to "mine_recommend", "info_type" to type))
        // Saves the outgoing type's state before switching. putRecommendCache skips empty loading
        // or empty error states.
        putRecommendCache(_recommend.value)
        loadMoreSinceIdInFlight = null
        recommendJob?.cancel()
        val cached = recommendCache[type]
        if (cached != null) {
            applyRecommendCache(type, cached)
        } else {
            // Resets to a blank loading state so the old type's items never appear under the new
            // type.
            _recommend.value = MineRecommendState(infoType = type, loading = true)
            reloadRecommend(type)
        }
    }

    fun loadMoreRecommend() {
        val snapshot = _recommend.value
        // Load-more runs only from a settled state that has more pages and a non-blank cursor.
        if (snapshot.loading || snapshot.refreshing || snapshot.loadingMore || !snapshot.hasMore || snapshot.sinceId.isNullOrBlank()) return
        // A second scroll event for the same cursor is ignored while the first request is still
        // running.
        if (loadMoreSinceIdInFlight == snapshot.sinceId) return
        loadMoreSinceIdInFlight = snapshot.sinceId
        viewModelScope.launch {
            val infoType = snapshot.infoType
            _recommend.update { it.copy(loadingMore = true) }
            runCatching {
                homeRepo.loadMore(
                    recommend = true,
                    categoryId = null,
                    sinceId = snapshot.sinceId,
                    infoType = infoType,
                )
            }.onSuccess { result ->
                if (_recommend.value.infoType != infoType) {
                    // If the type changed, only the loading-more flag is cleared on whatever state
                    // is current.
                    _recommend.update { it.copy(loadingMore = false) }
                    return@onSuccess
                }
                if (_recommend.value.items !== snapshot.items) return@onSuccess
                val mergedItems = mergeRecommendItems(snapshot.items, result.items)
                val nextSince = result.since_id.trim()
                // The result is built from the snapshot taken before the request, so fields
                // updated in the meantime are replaced.
                val resolved = snapshot.copy(
                    items = mergedItems,
                    sinceId = nextSince,
                    hasMore = hasNextSince(nextSince) && result.items.isNotEmpty(),
                    loadingMore = false,
                )
                _recommend.value = resolved
                putRecommendCache(resolved)
            }.onFailure {
                if (_recommend.value.infoType != infoType) return@onFailure
                _recommend.update { it.copy(loadingMore = false) }
            }
            // The marker is cleared only if nothing replaced it, since refresh and type switches
            // reset it to null.
            if (loadMoreSinceIdInFlight == snapshot.sinceId) {
                loadMoreSinceIdInFlight = null
            }
        }
    }

    fun clearProfile() {
        profileLoaded = false
        // Sets an empty string rather than null, so a later blank onSessionChanged with no profile
        // and no header user takes the cheap reset path.
        boundToken = ""
        boundActiveId = ""
        sessionGeneration += 1
        refreshJob?.cancel()
        refreshJob = null
        _header.update { MineHeaderState() }
        _orderCounts.value = TradeOrderCountsData()
        resetMyCompanies()
    }

    /** 当前信息类型是否已有推荐缓存。 */
    private fun isCurrentRecommendCached(): Boolean = recommendCache.containsKey(_recommend.value.infoType)

    private fun putRecommendCache(state: MineRecommendState) {
        // Example: a first fetch that failed with no items is not cached, so the type has no saved
        // entry.
        if (state.loading && state.items.isEmpty()) return
        if (state.error != null && state.items.isEmpty()) return
        recommendCache[state.infoType] = RecommendTypeCache(
            items = state.items,
            sinceId = state.sinceId,
            hasMore = state.hasMore,
            error = state.error,
        )
    }

    private fun applyRecommendCache(infoType: Int, cached: RecommendTypeCache) {
        // Rebuilds the whole state from the cache with every in-progress flag cleared.
        _recommend.value = MineRecommendState(
            items = cached.items,
            sinceId = cached.sinceId,
            hasMore = cached.hasMore,
            infoType = infoType,
            loading = false,
            refreshing = false,
            loadingMore = false,
            error = cached.error,
        )
    }

    private fun hasNextSince(sinceId: String): Boolean {
        val normalized = sinceId.trim()
        // A blank cursor or "-1" means there are no further pages.
        return normalized.isNotBlank() && normalized != "-1"
    }
}

/*
 * Compose glue for the Mine screen. Two helpers expose the stored token and mock user as Compose
 * state. MineHeaderLoader feeds session changes from the token and account stores into
 * MineViewModel, and it runs a forced refresh whenever a SavedStateHandle flag is set. The
 * remaining functions map profile and account data to header users and merge recommendation pages.
 */
const val MINE_PROFILE_REFRESH_KEY = "mine_profile_refresh"

/**
 * A blank username becomes null, and company_id is kept only when it is positive.
 */
internal fun UserCompanyProfile.toMineHeaderUser(): IndexHeaderUser {
    return IndexHeaderUser(
        user_id = user_id,
        avatar = avatar,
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
        .collectAsState(initial = null)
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
        avatar = a.avatarUrl.ifBlank { null },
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
