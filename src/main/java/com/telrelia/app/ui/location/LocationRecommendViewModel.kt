/*
 * Holds the state of a location screen with three tabs: tabs 0 and 1 show local info lists from
 * OrderRepository, and tab 2 shows a paged company list from CompanyRepository. Callers set a city
 * through loadLocalSupplyDemand or refreshLocalSupplyDemand, which record it and go through
 * reloadCurrent to the loader for the active tab. Once a city is known, selectMainTab also reloads
 * through that path. Both loaders share loadJob, so starting one cancels the other, and every
 * coroutine re-checks city, tab and type after its request so a stale reply never overwrites newer
 * state.
 */
package com.telrelia.app.ui.location

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.CompanyRepository
import com.telrelia.app.data.repository.OrderRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LocationRecommendViewModel : ViewModel() {

    private val infoRepo = OrderRepository()
    private val companyRepo = CompanyRepository()

    /**
     * Holds 0..2 only, enforced by selectMainTab; 1 gives info type 1, 0 and 2 give info type 0,
     * and 2 switches to the company list.
     */
    var mainTab by mutableIntStateOf(0)
        private set

    val infoType: Int
        get() = if (mainTab == 1) 1 else 0

    val isCompanyTab: Boolean
        get() = mainTab == 2

    var localItems by mutableStateOf<List<IndexInformationItem>>(emptyList())
        private set

    var companyItems by mutableStateOf<List<CompanyListItem>>(emptyList())
        private set

    /**
     * Cursor for the next company page, stored trimmed; while blank no further page is requested.
     */
    var companySinceId by mutableStateOf("")
        private set

    var companyHasMore by mutableStateOf(true)
        private set

    var companyLoadingMore by mutableStateOf(false)
        private set

    /**
     * Company ids with a favorite request in flight; a second toggle for the same id is ignored
     * until it leaves this set.
     */
    var favoriteUpdatingIds by mutableStateOf<Set<Int>>(emptySet())
        private set

    var loading by mutableStateOf(false)
        private set

    var refreshing by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** 本地供需加载结果为空时回调 */
    var onLocalEmpty: (() -> Unit)? = null

    /**
     * Shared by loadInfo and loadCompanies, so any new first-page load cancels the previous one of
     * either kind.
     */
    private var loadJob: Job? = null
    private var companyLoadMoreJob: Job? = null
    /**
     * Empty means no city is selected; selectMainTab then skips reloading and loadMoreCompanies
     * does nothing.
     */
    private var currentCity: String = ""
    private var currentCityCode: Long? = null

    /**
     * Cancels both jobs before clearing, so no running request writes into the emptied lists.
     * currentCityCode is left unchanged.
     */
    fun clearLocal() {
        loadJob?.cancel()
        companyLoadMoreJob?.cancel()
        currentCity = ""
        localItems = emptyList()
        companyItems = emptyList()
        companySinceId = ""
        companyHasMore = true
        companyLoadingMore = false
        favoriteUpdatingIds = emptySet()
        loading = false
        refreshing = false
        error = null
    }

    fun selectMainTab(tab: Int) {
        // Out-of-range or unchanged tabs return before tracking, so tapping the current tab
        // neither logs nor reloads.
        if (tab !in 0..2 || mainTab == tab) return
        BehaviorTracker.track(
            "info_type_switch",
            mapOf("source" to "location_local", "info_type" to tab),
        )
        mainTab = tab
        if (currentCity.isNotEmpty()) {
            reloadCurrent(isRefresh = false)
        }
    }

    fun loadLocalSupplyDemand(cityName: String, cityCode: Long?) {
        loadForCity(cityName, cityCode, isRefresh = false)
    }

    fun refreshLocalSupplyDemand(cityName: String, cityCode: Long?) {
        loadForCity(cityName, cityCode, isRefresh = true)
    }

    fun loadMoreCompanies() {
        // Allows one page request at a time, only on the company tab and only after a first page
        // has supplied a cursor.
        if (!isCompanyTab || loading || refreshing || companyLoadingMore || !companyHasMore || companySinceId.isBlank()) return
        val city = currentCity.ifEmpty { return }
        // City and cursor are captured so the result can be checked against the state once the
        // request returns.
        val since = companySinceId
        companyLoadMoreJob?.cancel()
        companyLoadMoreJob = viewModelScope.launch {
            companyLoadingMore = true
            runCatching {
                companyRepo.loadList(
                    sinceId = since,
                    cityName = city,
                )
            }.onSuccess { data ->
                if (currentCity != city || !isCompanyTab) return@onSuccess
                // A page for another city, or one arriving after leaving the company tab, has
                // already been dropped above; otherwise rows are appended without duplicates.
                companyItems = mergeCompanies(companyItems, data.items)
                companySinceId = data.since_id.trim()
                // An empty page ends paging even when a cursor comes back: since_id "42" with no
                // items gives companyHasMore false.
                companyHasMore = hasNextSince(data.since_id) && data.items.isNotEmpty()
            }
            // A failed page is not applied; the flag is cleared only while city and tab are
            // unchanged, so the call can be retried.
            if (currentCity == city && isCompanyTab) {
                companyLoadingMore = false
            }
        }
    }

    fun toggleCompanyFavorite(companyId: Int, onResult: (String) -> Unit) {
        val item = companyItems.firstOrNull { it.company_id == companyId } ?: return
        if (companyId in favoriteUpdatingIds) return
        favoriteUpdatingIds = favoriteUpdatingIds + companyId
        viewModelScope.launch {
            // Read from the row captured before launch: is_favor 0 or below gives target true
            // (favorite), any positive value gives false.
            val target = item.is_favor <= 0
            runCatching { companyRepo.setCompanyFavorite(companyId, target) }
                .onSuccess {
                    // Only the matching row changes, to is_favor 1 or 0; list order stays the
                    // same.
                    companyItems = companyItems.map { row ->
                        if (row.company_id == companyId) row.copy(is_favor = if (target) 1 else 0) else row
                    }
                    favoriteUpdatingIds = favoriteUpdatingIds - companyId
                    onResult(if (target) "收藏成功" else "取消收藏成功")
                }
                .onFailure { e ->
                    favoriteUpdatingIds = favoriteUpdatingIds - companyId
                    onResult(mapHttpFailureMessage(e, "操作失败"))
                }
        }
    }

    private fun loadForCity(cityName: String, cityCode: Long?, isRefresh: Boolean) {
        val name = cityName.trim()
        if (name.isEmpty()) {
            clearLocal()
            return
        }
        // Cities are compared by code only, so two null codes count as the same city and keep the
        // loaded lists even if the name differs. A different code empties both lists and resets
        // paging.
        val sameCity = currentCityCode == cityCode
        currentCity = name
        currentCityCode = cityCode
        if (!sameCity) {
            localItems = emptyList()
            companyItems = emptyList()
            companySinceId = ""
            companyHasMore = true
        }
        reloadCurrent(isRefresh = isRefresh)
    }

    private fun reloadCurrent(isRefresh: Boolean) {
        if (isCompanyTab) {
            loadCompanies(currentCity, isRefresh)
        } else {
            loadInfo(currentCityCode, currentCity, isRefresh)
        }
    }

    private fun loadInfo(cityCode: Long?, cityName: String, isRefresh: Boolean) {
        if (cityCode == null && cityName.isBlank()) return
        // Captured so a reply for a type the user has since switched away from is discarded.
        val requestedType = infoType
        loadJob?.cancel()
        companyLoadMoreJob?.cancel()
        companyLoadingMore = false
        loadJob = viewModelScope.launch {
            if (isRefresh) refreshing = true else loading = true
            error = null
            try {
                val data = infoRepo.getLocalInfoList(
                    cityCode = cityCode,
                    cityName = cityName,
                    type = requestedType,
                )
                // The reply applies only if city code, tab and info type still match what was
                // requested.
                if (currentCityCode != cityCode || isCompanyTab || infoType != requestedType) return@launch
                localItems = data.items
                if (data.items.isEmpty() && !isCompanyTab) {
                    onLocalEmpty?.invoke()
                }
            } catch (e: Exception) {
                if (!isActive || currentCityCode != cityCode || isCompanyTab || infoType != requestedType) return@launch
                // A failed refresh keeps the rows already shown; a failed first load clears them.
                if (!isRefresh) localItems = emptyList()
                error = e.message ?: "加载失败"
            } finally {
                // Only the still-current request resets the flags, since a newer load has set them
                // for itself.
                if (isActive && currentCityCode == cityCode && !isCompanyTab && infoType == requestedType) {
                    loading = false
                    refreshing = false
                }
            }
        }
    }

    private fun loadCompanies(cityName: String, isRefresh: Boolean) {
        val name = cityName.trim()
        if (name.isEmpty()) return
        loadJob?.cancel()
        companyLoadMoreJob?.cancel()
        companyLoadingMore = false
        loadJob = viewModelScope.launch {
            if (isRefresh) refreshing = true else loading = true
            error = null
            try {
                val data = companyRepo.loadList(
                    cityName = name,
                )
                // Same stale-reply guard as loadInfo, keyed on the city name and the company tab.
                if (currentCity != name || !isCompanyTab) return@launch
                companyItems = data.items
                companySinceId = data.since_id.trim()
                companyHasMore = hasNextSince(data.since_id) && data.items.isNotEmpty()
            } catch (e: Exception) {
                if (!isActive || currentCity != name || !isCompanyTab) return@launch
                if (!isRefresh) {
                    companyItems = emptyList()
                    companySinceId = ""
                    companyHasMore = true
                }
                error = mapHttpFailureMessage(e, "加载失败")
            } finally {
                if (isActive && currentCity == name && isCompanyTab) {
                    loading = false
                    refreshing = false
                }
            }
        }
    }

    /**
     * Blank or "-1" after trimming marks the last page: " -1 " gives false, "57" gives true.
     */
    private fun hasNextSince(sinceId: String): Boolean {
        val next = sinceId.trim()
        return next.isNotBlank() && next != "-1"
    }

    private fun mergeCompanies(
        current: List<CompanyListItem>,
        next: List<CompanyListItem>,
    ): List<CompanyListItem> {
        // add returns false for an id already seen, so the first occurrence wins and order is
        // kept: ids [1,2] merged with [2,3] give [1,2,3], with row 2 taken from current.
        val seen = LinkedHashSet<Int>()
        return (current + next).filter { seen.add(it.company_id) }
    }
}
