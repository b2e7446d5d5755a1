/*
 * Helpers for the home feed. They sort sections into home tabs or standalone panels, merge feed
 * pages without repeating an info_id, read an item's price, company and verification, and lay
 * items into a two-column waterfall by estimated card height.
 *
 * Runs the home feed screen: one StateFlow of HomeUiState that the UI observes, plus an in-memory
 * cache of each feed list keyed by section, category, info type and hot mode. Every switch saves
 * the visible list under its old key first. It then restores the cache for the new key, or bumps
 * requestSeq, clears the list and calls reloadCurrentSection. Responses are applied only while
 * requestSeq and the state's key still match the values captured when the request began, so
 * answers for abandoned selections are dropped. loadMore pages from the current since id and
 * appends only to the exact list it started from.
 */
package com.telrelia.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.IndexAdsParser
import com.telrelia.app.data.api.IndexHomeAds
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.mergeWith
import com.telrelia.app.data.local.AppConfigStore
import com.telrelia.app.data.repository.HomeRepository
import com.telrelia.app.media.listPriceText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class HomeViewModel(private val repo: HomeRepository = HomeRepository()) : ViewModel() {
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()
    val feedScrollStates = HomeFeedScrollStates()
    /**
     * Lives only as long as this ViewModel. saveFeedCache writes it and restoreFeedCache reads it;
     * one entry per ListRequestKey, and a later save for the same key replaces the earlier one.
     */
    private val feedCache = mutableMapOf<ListRequestKey, FeedCache>()
    /**
     * Generation counter for full loads. Each action that starts a new load increments it before
     * reloadCurrentSection captures it, and a response whose captured value no longer matches is
     * discarded.
     */
    private var requestSeq = 1
    /**
     * Since id of the page request now running, so repeated loadMore calls for the same cursor
     * start only one request; a new full load resets it to null.
     */
    private var loadMoreSinceIdInFlight: String? = null
    /**
     * Set by onHomeCovered and consumed by onHomeReturnedToForeground, so the return handling runs
     * once per cover and not on every foreground event.
     */
    private var coveredByOtherScreen = false
    /**
     * Set once at construction; awaitMinInitialOverlay measures the first load's overlay time from
     * here.
     */
    private var initialLoadStartedAtMs = System.currentTimeMillis()

    init {
        refreshAppConfig()
        // feedCache is declared above this block and starts empty, so on a new instance this
        // restore always fails and the first reloadCurrentSection always runs.
        if (!restoreFeedCache(currentListKey())) {
            reloadCurrentSection()
        }
    }

    private fun refreshAppConfig(force: Boolean = false) {
        viewModelScope.launch {
            // runCatching swallows config load failures so they never cancel the scope; the feed
            // load does not wait for this coroutine.
            runCatching {
                if (force) AppConfigStore.refresh() else AppConfigStore.ensureLoaded()
            }
        }
    }

    fun tryRestoreFromCacheIfNeeded() {
        val key = currentListKey()
        if (feedCache[key] == null) return
        // A populated feed whose first load has completed is left alone, so newer data on screen
        // is not replaced by an older cached copy.
        if (_state.value.items.isEmpty() || !_state.value.initialLoadComplete) {
            restoreFeedCache(key)
        }
    }

    fun onHomeCovered() {
        coveredByOtherScreen = true
        // Snapshot the list before another screen covers home, so a return with an emptied or
        // unfinished feed can be restored without a request.
        saveFeedCache(currentListKey())
    }

    fun onHomeReturnedToForeground() {
        if (!coveredByOtherScreen) return
        coveredByOtherScreen = false
        val key = currentListKey()
        // Restore only when a cache entry exists and the visible feed is empty or unfinished;
        // every other case goes through ensureFeedLoaded's checks.
        if (feedCache[key] != null && (_state.value.items.isEmpty() || !_state.value.initialLoadComplete)) {
            restoreFeedCache(key)
            return
        }
        ensureFeedLoaded()
    }

    fun ensureFeedLoaded() {
        val current = _state.value
        // Standalone panel sections have no feed to load here.
        if (isStandalonePanel(current.mainSection)) return
        if (current.initialLoadComplete) {
            // Completed but empty: the cache is tried, and if there is no entry nothing further
            // happens.
            if (current.items.isEmpty()) restoreFeedCache(currentListKey())
            return
        }
        // Items are present but the load was never marked complete, so they are accepted as loaded
        // and no request is made.
        if (current.items.isNotEmpty()) {
            _state.update { it.copy(loading = false, initialLoadComplete = true) }
            markFeedDisplayed()
            return
        }
        if (!restoreFeedCache(currentListKey())) {
            // Incrementing first makes any response still in flight for an earlier request count
            // as stale.
            requestSeq++
            _state.update { it.copy(loading = true, error = null) }
            reloadCurrentSection()
        }
    }

    /**
     * Keeps the loading overlay up for at least MIN_INITIAL_OVERLAY_MS after construction. If the
     * response arrives at 100 ms, the method waits another 280 ms; at 500 ms it does not wait.
     * Once initialLoadComplete is true it returns at once, so only the first load is padded.
     */
    private suspend fun awaitMinInitialOverlay() {
        if (_state.value.initialLoadComplete) return
        val elapsed = System.currentTimeMillis() - initialLoadStartedAtMs
        val remaining = MIN_INITIAL_OVERLAY_MS - elapsed
        if (remaining > 0) delay(remaining)
    }

    private fun currentListKey(): ListRequestKey {
        val s = _state.value
        return ListRequestKey(s.mainSection, s.activeCategoryId, s.infoType, s.hotMode)
    }

    private fun saveFeedCache(key: ListRequestKey) {
        if (isStandalonePanel(key.mainSection)) return
        val s = _state.value
        // A load in progress with an empty list is the cleared placeholder state, and saving it
        // would overwrite a good entry for this key.
        if (s.loading && s.items.isEmpty()) return
        feedCache[key] = FeedCache(
            items = s.items,
            sinceId = s.sinceId,
            hasMore = s.hasMore,
            categories = s.categories,
            headerAvatar = s.headerAvatar,
            indexAds = s.indexAds
        )
    }

    private fun restoreFeedCache(key: ListRequestKey): Boolean {
        val cache = feedCache[key] ?: return false
        // Clears every loading flag and marks the load complete, so the cached list shows
        // immediately; no network request is started.
        _state.update {
            it.copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                initialLoadComplete = true,
                feedDisplayedOnce = true,
                error = null,
                categories = cache.categories,
                items = cache.items,
                mainSection = key.mainSection,
                activeCategoryId = key.activeCategoryId,
                hotMode = key.hotMode,
                sinceId = cache.sinceId,
                hasMore = cache.hasMore,
                headerAvatar = cache.headerAvatar,
                indexAds = cache.indexAds
            )
        }
        return true
    }

    private fun markFeedDisplayed() {
        if (!_state.value.feedDisplayedOnce) {
            _state.update { it.copy(feedDisplayedOnce = true) }
        }
    }

    fun selectCategory(id: Int) {
        selectHomeCategory(id)
    }

    fun selectHomeCategory(id: Int?) {
        val s0 = _state.value
        // Reselecting the active category on a home tab never reloads. From the Category section
        // it only moves mainSection to Home and keeps the list.
        if (isHomeTab(s0.mainSection) && s0.activeCategoryId == id) {
            if (s0.mainSection == MainSection.Category) {
                _state.update { it.copy(mainSection = MainSection.Home) }
            }
            return
        }
        // A null id is tracked as id 0 with a fixed label; an id missing from categories is
        // tracked with an empty name.
        val catName = if (id == null) "全部" else s0.categories.find { it.id == id }?.name?.trim().orEmpty()
        BehaviorTracker.track(
            "home_category_select",
            mapOf(
                "category_id" to (id ?: 0),
                "category_name" to catName,
                "info_type" to s0.infoType,
                "hot_mode" to s0.hotMode,
            ),
        )
        switchFeedSection(MainSection.Home, id)
    }

    fun switchCategoryByStep(step: Int): Boolean {
        val s = _state.value
        if (!isHomeTab(s.mainSection)) return false
        // null at index 0 stands for the unfiltered feed. Example: categories [5, 8] with 5 active
        // gives all = [null, 5, 8] and cur = 1. A step of +1 selects 8 and -1 selects null, while
        // +1 from 8 reaches index 3 and returns false. An active id not in the list counts as
        // index 0.
        val all = listOf<Int?>(null) + s.categories.map { it.id }
        val cur = all.indexOf(s.activeCategoryId).let { if (it >= 0) it else 0 }
        val next = cur + step
        if (next < 0 || next >= all.size) return false
        selectHomeCategory(all[next])
        return true
    }

    /** 首页列表左右滑动：有分类时切换分类，否则切换主 Tab */
    fun handleFeedSwipe(forward: Boolean) {
        val s = _state.value
        // Category stepping is tried only when a category is active; at either end it falls
        // through to the main tabs. With no category active, a swipe always moves the main tab.
        if (s.activeCategoryId != null && switchCategoryByStep(if (forward) 1 else -1)) return
        swipeMainTab(forward)
    }

    private fun mainSwipeOrder(): List<MainSwipeTarget> = listOf(
        MainSwipeTarget.Home,
        MainSwipeTarget.Company,
        MainSwipeTarget.Quote,
    )

    private fun mainSwipeIndex(state: HomeUiState, order: List<MainSwipeTarget>): Int {
        // Every section other than Company and Quote, Category included, maps to the Home slot.
        val current = when (state.mainSection) {
            MainSection.Company -> MainSwipeTarget.Company
            MainSection.Quote -> MainSwipeTarget.Quote
            else -> MainSwipeTarget.Home
        }
        return order.indexOf(current).takeIf { it >= 0 } ?: 0
    }

    fun swipeMainTab(forward: Boolean): Boolean {
        val order = mainSwipeOrder()
        if (order.size < 2) return false
        val cur = mainSwipeIndex(_state.value, order)
        val next = if (forward) cur + 1 else cur - 1
        if (next !in order.indices) return false
        applyMainSwipeTarget(order[next])
        return true
    }

    /**
     * Same index arithmetic as swipeMainTab without applying the move, so the UI can ask whether a
     * swipe would succeed.
     */
    fun canSwipeMainTab(forward: Boolean): Boolean {
        val order = mainSwipeOrder()
        if (order.size < 2) return false
        val cur = mainSwipeIndex(_state.value, order)
        val next = if (forward) cur + 1 else cur - 1
        return next in order.indices
    }

    private fun applyMainSwipeTarget(target: MainSwipeTarget) {
        when (target) {
            MainSwipeTarget.Home -> selectHome()
            MainSwipeTarget.Company -> selectCompany()
            MainSwipeTarget.Quote -> selectQuote()
        }
    }

    fun selectHome() {
        switchFeedSection(MainSection.Home, null)
    }

    fun selectCompany() {
        // Only saves the feed and changes section; no feed request is started here, and the
        // category filter is dropped.
        if (_state.value.mainSection != MainSection.Company) {
            saveFeedCache(currentListKey())
            _state.update { it.copy(mainSection = MainSection.Company, activeCategoryId = null) }
        }
    }

    fun selectQuote() {
        if (_state.value.mainSection != MainSection.Quote) {
            saveFeedCache(currentListKey())
            _state.update { it.copy(mainSection = MainSection.Quote, activeCategoryId = null) }
        }
    }

    /** 切换列表分区：优先恢复缓存，否则清空列表并重新请求 */
    private fun switchFeedSection(section: MainSection, categoryId: Int?) {
        val s = _state.value
        // Asking for the section and category already shown does nothing, which avoids a needless
        // save and reload.
        if (s.mainSection == section && s.activeCategoryId == categoryId) return
        if (!isStandalonePanel(s.mainSection)) {
            saveFeedCache(currentListKey())
        }
        val nextKey = ListRequestKey(section, categoryId, s.infoType, s.hotMode)
        if (restoreFeedCache(nextKey)) return
        // Dropping the in-flight cursor keeps a page request for the old list from blocking paging
        // on the new one.
        requestSeq++
        loadMoreSinceIdInFlight = null
        _state.update {
            it.copy(
                loading = true,
                loadingMore = false,
                error = null,
                items = emptyList(),
                mainSection = section,
                activeCategoryId = categoryId,
                sinceId = "",
                hasMore = true
            )
        }
        reloadCurrentSection()
    }

    fun setInfoType(type: Int) {
        if (_state.value.infoType == type) return
        BehaviorTracker.track(
            "info_type_switch",
            mapOf(
                "source" to "home",
                "info_type" to type,
                "hot_mode" to _state.value.hotMode,
                "category_id" to (_state.value.activeCategoryId ?: 0),
            ),
        )
        // Saved under the old info type, since currentListKey reads the state before infoType
        // changes below.
        saveFeedCache(currentListKey())
        requestSeq++
        loadMoreSinceIdInFlight = null
        _state.update {
            it.copy(
                loading = true,
                loadingMore = false,
                error = null,
                items = emptyList(),
                infoType = type,
                sinceId = "",
                hasMore = true
            )
        }
        reloadCurrentSection()
    }

    fun toggleHotMode() {
        val s = _state.value
        // Hot mode toggles only on home tabs; in other sections the call is ignored.
        if (isHomeTab(s.mainSection)) {
            saveFeedCache(currentListKey())
            val nextHot = !s.hotMode
            BehaviorTracker.track(
                "home_hot_toggle",
                mapOf(
                    "hot_mode" to nextHot,
                    "info_type" to s.infoType,
                    "category_id" to (s.activeCategoryId ?: 0),
                ),
            )
            // Built from the snapshot s with the flipped flag, so the cache is checked for the new
            // mode before any state changes.
            val nextKey = ListRequestKey(s.mainSection, s.activeCategoryId, s.infoType, nextHot)
            if (!restoreFeedCache(nextKey)) {
                requestSeq++
                loadMoreSinceIdInFlight = null
                _state.update { it.copy(hotMode = nextHot, loading = true, loadingMore = false, error = null, items = emptyList(), sinceId = "", hasMore = true) }
                reloadCurrentSection()
            } else {
                _state.update { it.copy(hotMode = nextHot) }
            }
        }
    }

    fun refresh() {
        if (isStandalonePanel(_state.value.mainSection)) return
        requestSeq++
        loadMoreSinceIdInFlight = null
        refreshAppConfig(force = true)
        // refreshing is set only when no full load is running, so the pull spinner and the loading
        // overlay never show together. Existing items stay visible until the response replaces
        // them.
        _state.update { it.copy(refreshing = !it.loading, loadingMore = false, error = null) }
        reloadCurrentSection()
    }

    /**
     * A category filter is sent only for home tabs; other sections request without one.
     */
    private fun apiCategoryId(key: ListRequestKey): Int? =
        if (isHomeTab(key.mainSection)) key.activeCategoryId else null

    /**
     * The index endpoint serves only the first load of the unfiltered, non-hot home feed. Once
     * initialLoadComplete is true, later reloads and refreshes use the list endpoint.
     */
    private fun usesIndexApi(key: ListRequestKey): Boolean =
        isHomeTab(key.mainSection) && key.activeCategoryId == null && !key.hotMode && !_state.value.initialLoadComplete

    /**
     * New ads parsed from the response are combined with those already in state through mergeWith.
     */
    private fun resolveIndexAds(raw: JsonObject?): IndexHomeAds =
        _state.value.indexAds.mergeWith(IndexAdsParser.parseHomeAds(raw))

    private fun reloadCurrentSection() {
        // The id and key are captured at launch time; isStale compares them against the live
        // values after each suspension.
        val currentRequestId = requestSeq
        val requestKey = ListRequestKey(
            _state.value.mainSection,
            _state.value.activeCategoryId,
            _state.value.infoType,
            _state.value.hotMode,
        )
        viewModelScope.launch {
            runCatching {
                if (usesIndexApi(requestKey)) {
                    val data = repo.loadIndex(categoryId = null, infoType = requestKey.infoType)
                    // Checked after the network call and again after the overlay delay, since the
                    // user can switch selection during either wait.
                    if (isStale(currentRequestId, requestKey)) return@launch
                    val items = data.information?.items.orEmpty()
                    val nextSince = data.information?.since_id?.trim().orEmpty()
                    awaitMinInitialOverlay()
                    if (isStale(currentRequestId, requestKey)) return@launch
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            initialLoadComplete = true,
                            error = null,
                            categories = data.categories?.takeIf { c -> c.isNotEmpty() } ?: it.categories,
                            items = items,
                            sinceId = nextSince,
                            hasMore = hasNextSince(nextSince),
                            headerAvatar = data.me?.avatar,
                            indexAds = resolveIndexAds(data.ads)
                        )
                    }
                    markFeedDisplayed()
                    saveFeedCache(requestKey)
                    return@launch
                }
                // "0" asks for the first page of the list.
                val resp = repo.loadInfoList(requestKey.infoType, requestKey.hotMode, apiCategoryId(requestKey), "0")
                if (isStale(currentRequestId, requestKey)) return@launch
                awaitMinInitialOverlay()
                if (isStale(currentRequestId, requestKey)) return@launch
                val nextSince = resp.since_id.trim()
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        initialLoadComplete = true,
                        error = null,
                        items = resp.items,
                        sinceId = nextSince,
                        hasMore = hasNextSince(nextSince) && resp.items.isNotEmpty()
                    )
                }
                markFeedDisplayed()
                saveFeedCache(requestKey)
            }.onFailure { error ->
                if (isStale(currentRequestId, requestKey)) return@launch
                awaitMinInitialOverlay()
                if (isStale(currentRequestId, requestKey)) return@launch
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        initialLoadComplete = true,
                        error = ApiClient.friendlyNetworkMessage(error)
                    )
                }
                markFeedDisplayed()
            }
        }
    }

    /**
     * Stale when a newer full load has started or the selection no longer matches the request.
     */
    private fun isStale(requestId: Int, key: ListRequestKey): Boolean =
        requestId != requestSeq || isStaleKey(key)

    private fun isStaleKey(key: ListRequestKey): Boolean {
        val s = _state.value
        return s.mainSection != key.mainSection ||
            s.activeCategoryId != key.activeCategoryId ||
            s.infoType != key.infoType ||
            s.hotMode != key.hotMode
    }

    /**
     * A blank cursor or "-1" means there is no next page. For example " -1 " trims to "-1" and
     * returns false, while "123" returns true.
     */
    private fun hasNextSince(sinceId: String): Boolean {
        val v = sinceId.trim()
        return v.isNotBlank() && v != "-1"
    }

    fun loadMore() {
        val s = _state.value
        if (isStandalonePanel(s.mainSection)) return
        // Pages are fetched only when idle, with more data expected and a non-blank cursor.
        if (s.loading || s.loadingMore || !s.hasMore || s.sinceId.isBlank()) return
        // A second call with the cursor already being fetched is dropped.
        if (loadMoreSinceIdInFlight == s.sinceId) return
        loadMoreSinceIdInFlight = s.sinceId
        _state.update { it.copy(loadingMore = true) }
        val requestKey = ListRequestKey(s.mainSection, s.activeCategoryId, s.infoType, s.hotMode)
        val requestId = requestSeq
        val sinceId = s.sinceId
        // The list reference is kept so the result is merged only into the list this page was
        // requested for.
        val listSnapshot = s.items
        viewModelScope.launch {
            try {
                runCatching {
                    val resp = repo.loadMore(requestKey.hotMode, apiCategoryId(requestKey), sinceId, requestKey.infoType)
                    if (requestId != requestSeq || isStaleKey(requestKey)) {
                        _state.update { it.copy(loadingMore = false) }
                        return@launch
                    }
                    // 列表在请求期间已被替换时丢弃本次分页结果
                    if (_state.value.items !== listSnapshot) {
                        _state.update { it.copy(loadingMore = false) }
                        return@launch
                    }
                    // The new page is combined with the snapshot through mergeInfoItems, and the
                    // result becomes the new items.
                    val merged = mergeInfoItems(listSnapshot, resp.items)
                    _state.update {
                        it.copy(
                            loadingMore = false,
                            items = merged,
                            sinceId = resp.since_id,
                            hasMore = hasNextSince(resp.since_id) && resp.items.isNotEmpty()
                        )
                    }
                    saveFeedCache(requestKey)
                }.onFailure {
                    // On a stale failure the flags are left to whichever load now owns the state.
                    if (requestId == requestSeq && !isStaleKey(requestKey)) {
                        _state.update { it.copy(loadingMore = false) }
                    }
                }
            } finally {
                // The marker is cleared only if it is still this request's cursor, so a newer
                // request's marker is not wiped.
                if (loadMoreSinceIdInFlight == sinceId) loadMoreSinceIdInFlight = null
            }
        }
    }

    companion object {
        private const val MIN_INITIAL_OVERLAY_MS = 380L
    }
}

internal fun isHomeTab(section: MainSection): Boolean =
    section == MainSection.Home || section == MainSection.Category

internal fun isStandalonePanel(section: MainSection): Boolean =
    section == MainSection.Quote || section == MainSection.Company

/** Concatenates batches, keeping only the first item for each info_id. */
internal fun mergeInfoItems(vararg batches: List<IndexInformationItem>): List<IndexInformationItem> {
    // The set keeps the first item for each info_id across all batches, in order. Passing the
    // current list first and a new page second keeps existing items in place. Items whose info_id
    // is null all share one key, so only the first of them survives.
    val seen = LinkedHashSet<Any?>()
    val out = mutableListOf<IndexInformationItem>()
    for (batch in batches) {
        for (item in batch) {
            if (seen.add(item.info_id)) out.add(item)
        }
    }
    return out
}

internal fun IndexInformationItem.displayPrice(): String =
    listPriceText(price_min, price_max)

internal fun IndexInformationItem.hasFeedCompany(): Boolean =
    !company?.company_name?.trim().isNullOrBlank()

internal fun IndexInformationItem.isVerified(): Boolean =
    (company?.verify_status ?: 0) > 0

/** Distributes items into two columns, always appending to the shorter one. */
internal fun splitWaterfall(
    items: List<IndexInformationItem>,
): Pair<List<IndexInformationItem>, List<IndexInformationItem>> {
    val left = mutableListOf<IndexInformationItem>()
    val right = mutableListOf<IndexInformationItem>()
    var leftHeight = 0f
    var rightHeight = 0f
    for (item in items) {
        val height = estimateWaterfallCardHeight(item)
        // Ties go left, so the first item lands left. For heights 1.22, 1.0 and 1.5, the items go
        // left, right, right, because 1.22 > 1.0 on both later checks.
        if (leftHeight <= rightHeight) {
            left.add(item)
            leftHeight += height
        } else {
            right.add(item)
            rightHeight += height
        }
    }
    return left to right
}

/**
 * Starts from a base of 1. A non-blank title adds 0.42 if it is longer than 18 characters and 0.22
 * otherwise, a price adds 0.12 and a company name adds 0.28. A long-titled, priced item with a
 * company scores 1.82.
 */
private fun estimateWaterfallCardHeight(item: IndexInformationItem): Float {
    var h = 1f
    if (item.title.isNotBlank()) h += if (item.title.length > 18) 0.42f else 0.22f
    if (item.displayPrice().isNotBlank()) h += 0.12f
    if (item.hasFeedCompany()) h += 0.28f
    return h
}
