/*
 * Drives a search results screen: it holds one state flow with the query, selected category, city
 * filter, result lists and paging cursors, and fills it through the repository. The search,
 * setSearchType, setCityFilter and loadMore calls all funnel into refresh, which launches a
 * request and hands the returned page to applyResponse. Each category's loaded results are kept in
 * tabCaches, so switching back to a tab restores it without a request. Changing the query or the
 * city clears those caches, because every cached list depends on both. Paging cursors are stored
 * as strings, and blank means there is no further cursor.
 */
package com.telrelia.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.QuoteListItem
import com.telrelia.app.data.api.SearchPageData
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.local.SearchHistoryStore
import com.telrelia.app.data.repository.SearchRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchResultViewModel(
    initialQuery: String,
    initialType: Int,
    initialCityCode: Long? = null,
    initialCityName: String = "",
    private val repo: SearchRepository = SearchRepository(),
    private val historyStore: SearchHistoryStore = TelreliaApp.instance.searchHistoryStore
) : ViewModel() {

    /**
     * Computed once from the constructor's city so the initial route type can be coerced before
     * any state exists; setCityFilter recomputes this flag for later city changes.
     */
    private val initialHasCity = SearchCategory.hasCityFilter(initialCityCode)

    /**
     * City codes of zero or below are stored as null and so count as no city filter; the query and
     * city name are trimmed up front.
     */
    private val _state = MutableStateFlow(
        SearchResultUiState(
            query = initialQuery.trim(),
            searchType = SearchCategory.coerceRouteType(initialType, initialHasCity),
            cityCode = initialCityCode?.takeIf { it > 0 },
            cityName = initialCityName.trim()
        )
    )
    val state: StateFlow<SearchResultUiState> = _state.asStateFlow()

    /**
     * Per-category snapshot of lists and cursors. Only entries marked loaded are reused, and
     * saveTabCache always sets that flag.
     */
    private val tabCaches = mutableMapOf<SearchCategory, SearchTabCache>()

    private fun clearTabCaches() {
        tabCaches.clear()
    }

    private fun cachedTab(category: SearchCategory): SearchTabCache? =
        tabCaches[category]?.takeIf { it.loaded }

    private fun saveTabCache(category: SearchCategory, cache: SearchTabCache) {
        tabCaches[category] = cache.copy(loaded = true)
    }

    /**
     * Restoring a tab also clears the loading flags and any error, so a cache hit ends a spinner
     * left over from an earlier tab.
     */
    private fun applyTabCacheToState(category: SearchCategory, cache: SearchTabCache) {
        _state.update {
            it.copy(
                searchType = category.routeType,
                loading = false,
                loadingMore = false,
                error = null,
                infoItems = cache.infoItems,
                companyItems = cache.companyItems,
                quoteItems = cache.quoteItems,
                infoSinceId = cache.infoSinceId,
                companySinceId = cache.companySinceId,
                quoteSinceId = cache.quoteSinceId
            )
        }
    }

    /**
     * The city code is read from current state at request time, not from the refresh snapshot, so
     * it follows any filter set before the call.
     */
    private suspend fun requestSearch(
        query: String,
        category: SearchCategory,
        sinceId: String?
    ): SearchPageData {
        val city = _state.value
        return repo.search(query, category.apiType, sinceId, city.cityCode)
    }

    /**
     * A blank initial query never reaches refresh, so the loading flag is switched off here
     * directly.
     */
    init {
        if (initialQuery.isBlank()) _state.update { it.copy(loading = false) }
    }

    // Only the reply to the most recently started request is applied; a cached tab or a new city
    // also retires the request in flight.
    private var requestSeq = 0

    fun refresh(reset: Boolean = true) {
        // Snapshot taken before launching; category and paging cursors come from it
        val current = _state.value
        val query = current.query.trim()
        if (query.isBlank()) return
        val seq = ++requestSeq
        viewModelScope.launch {
            _state.update {
                if (reset) it.copy(loading = true, error = null) else it.copy(loadingMore = true)
            }
            val category = current.category
            // A reset or the All tab always starts from the first page. Other tabs send their own
            // cursor, and a blank cursor is sent as null.
            val sinceId = when {
                reset -> null
                category == SearchCategory.All -> null
                category == SearchCategory.SupplyDemand -> current.infoSinceId.takeIf { it.isNotBlank() }
                category == SearchCategory.Company -> current.companySinceId.takeIf { it.isNotBlank() }
                else -> current.quoteSinceId.takeIf { it.isNotBlank() }
            }
            runCatching {
                requestSearch(query, category, sinceId)
            }.onSuccess { data ->
                if (seq != requestSeq) return@onSuccess
                if (reset) historyStore.add(query)
                applyResponse(data, reset, category)
            }.onFailure { e ->
                if (seq != requestSeq) return@onFailure
                _state.update {
                    it.copy(
                        loading = false,
                        loadingMore = false,
                        error = mapHttpFailureMessage(e, "搜索失败")
                    )
                }
            }
        }
    }

    private fun applyResponse(data: SearchPageData, reset: Boolean, category: SearchCategory) {
        val cached = tabCaches[category] ?: SearchTabCache()
        val nextCache = when (category) {
            // The All tab replaces the whole cache with the combined page; quote results are
            // dropped whenever a city filter is active.
            SearchCategory.All -> SearchTabCache(
                loaded = true,
                infoItems = data.information.items,
                companyItems = data.company.items,
                quoteItems = if (_state.value.hasCity) emptyList() else data.priceFutures.items,
                infoSinceId = data.information.sinceId,
                companySinceId = data.company.sinceId,
                quoteSinceId = if (_state.value.hasCity) "" else data.priceFutures.sinceId
            )
            // Single-category tabs keep the other lists from the existing cache and either replace
            // or append their own list.
            SearchCategory.SupplyDemand -> cached.copy(
                loaded = true,
                infoItems = if (reset) data.information.items else mergeInfoItems(cached.infoItems, data.information.items),
                infoSinceId = data.information.sinceId
            )
            SearchCategory.Company -> cached.copy(
                loaded = true,
                companyItems = if (reset) data.company.items else mergeCompanyItems(cached.companyItems, data.company.items),
                companySinceId = data.company.sinceId
            )
            SearchCategory.Quote -> cached.copy(
                loaded = true,
                quoteItems = if (reset) data.priceFutures.items else mergeQuoteItems(cached.quoteItems, data.priceFutures.items),
                quoteSinceId = data.priceFutures.sinceId
            )
        }
        saveTabCache(category, nextCache)
        applyTabCacheToState(category, nextCache)
    }

    /**
     * Only edits the text; no request starts until search is called.
     */
    fun updateQuery(newQuery: String) {
        _state.update { it.copy(query = newQuery) }
    }

    fun setSearchType(type: Int) {
        val hasCity = _state.value.hasCity
        val category = SearchCategory.fromRouteType(SearchCategory.coerceRouteType(type, hasCity))
        // Selecting the current tab does nothing, even if that tab is still loading.
        if (_state.value.searchType == category.routeType) return
        cachedTab(category)?.let { cache ->
            requestSeq++
            applyTabCacheToState(category, cache)
            return
        }
        // refresh reads the state after this update, so it loads the newly selected category.
        _state.update { it.copy(searchType = category.routeType, loading = true, error = null) }
        refresh(reset = true)
    }

    fun setCityFilter(cityCode: Long?, cityName: String) {
        val name = cityName.trim()
        val code = cityCode?.takeIf { it > 0 }
        val cur = _state.value
        // An unchanged code and name skip the reload; after normalization, a code of 0 and null
        // compare equal.
        if (cur.cityCode == code && cur.cityName == name) return
        val hasCity = SearchCategory.hasCityFilter(code)
        val nextType = SearchCategory.coerceRouteType(cur.searchType, hasCity)
        // Every cached tab was fetched for the old city, so all of them are discarded.
        clearTabCaches()
        _state.update {
            it.copy(
                cityCode = code,
                cityName = name,
                searchType = nextType,
                loading = cur.query.isNotBlank(),
                loadingMore = false,
                error = null,
                infoItems = emptyList(),
                companyItems = emptyList(),
                quoteItems = emptyList(),
                infoSinceId = "",
                companySinceId = "",
                quoteSinceId = ""
            )
        }
        requestSeq++
        if (cur.query.isNotBlank()) refresh(reset = true)
    }

    fun search(newQuery: String) {
        val query = newQuery.trim()
        if (query.isBlank()) return
        // A new query makes every cached tab stale.
        clearTabCaches()
        _state.update {
            it.copy(
                query = query,
                infoSinceId = "",
                companySinceId = "",
                quoteSinceId = "",
                infoItems = emptyList(),
                companyItems = emptyList(),
                quoteItems = emptyList(),
                loading = true,
                loadingMore = false,
                error = null
            )
        }
        refresh(reset = true)
    }

    fun loadMore() {
        val cur = _state.value
        // Skips when a page is already loading, when the All tab is shown (it is not paged here),
        // and when the category reports no more pages.
        if (cur.loadingMore || cur.isAllTab || !cur.hasMoreFor(cur.category)) return
        refresh(reset = false)
    }

    /**
     * Appends only items whose info_id is new. seen.add returns false for repeats, which also
     * drops duplicates inside next. Example: current ids [1, 2] and next [2, 3, 3] give [1, 2, 3].
     */
    private fun mergeInfoItems(current: List<IndexInformationItem>, next: List<IndexInformationItem>): List<IndexInformationItem> {
        if (next.isEmpty()) return current
        val seen = current.map { it.info_id }.toMutableSet()
        return current + next.filter { seen.add(it.info_id) }
    }

    /**
     * Same merge, keyed on company_id.
     */
    private fun mergeCompanyItems(current: List<CompanyListItem>, next: List<CompanyListItem>): List<CompanyListItem> {
        if (next.isEmpty()) return current
        val seen = current.map { it.company_id }.toMutableSet()
        return current + next.filter { seen.add(it.company_id) }
    }

    /**
     * Same merge, keyed on price_futures_id.
     */
    private fun mergeQuoteItems(current: List<QuoteListItem>, next: List<QuoteListItem>): List<QuoteListItem> {
        if (next.isEmpty()) return current
        val seen = current.map { it.price_futures_id }.toMutableSet()
        return current + next.filter { seen.add(it.price_futures_id) }
    }
}
