/*
 * Keeps the company list screen's state in one StateFlow that every method changes only through
 * update and copy. ensureLoaded or reload fetches the first page together with the company types
 * and regions, and loadMore appends further pages using the since_id cursor. selectType and
 * selectRegion clear the list and then reload with the new filter, and refresh only reloads when
 * no load is already running. toggleFavorite sends one request per company, and
 * favoriteUpdatingIds blocks repeat taps while that request is pending.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.CompanyRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CompanyListViewModel(
    private val repo: CompanyRepository = CompanyRepository(),
) : ViewModel() {

    /**
     * Ensures ensureLoaded starts a reload only once for this ViewModel instance; after that, new
     * data comes only from reload, refresh or the filter selectors.
     */
    private var loadRequested = false

    private val _state = MutableStateFlow(CompanyListUiState())
    val state: StateFlow<CompanyListUiState> = _state.asStateFlow()

    /** Identifies the most recent reload; results of older reloads are not applied. */
    private var reloadGeneration = 0

    fun ensureLoaded() {
        if (loadRequested) return
        loadRequested = true
        reload()
    }

    fun reload() {
        val generation = ++reloadGeneration
        viewModelScope.launch {
            _state.update {
                // An empty list shows the full loading state, while an existing list stays on
                // screen under refreshing; for example, 20 items shown gives loading=false and
                // refreshing=true.
                it.copy(loading = it.items.isEmpty(), refreshing = it.items.isNotEmpty(), error = null)
            }
            // The snapshot is read after the update, so filters that selectType or selectRegion
            // set just before calling reload are the ones sent with the request.
            val snap = _state.value
            runCatching {
                coroutineScope {
                    // Filter options already loaded are reused; failures to load them fall back to empty lists.
                    val typesD = async {
                        if (snap.typeOptions.isNotEmpty()) {
                            snap.typeOptions
                        } else {
                            runCatching { repo.loadTypeJobTitle().company_type }.getOrElse { emptyList() }
                        }
                    }
                    val regionsD = async {
                        if (snap.regions.isNotEmpty()) {
                            snap.regions
                        } else {
                            runCatching { repo.loadRegions() }.getOrElse { emptyList() }
                        }
                    }
                    // Only a list failure escapes: it cancels the other two requests and ends in
                    // onFailure, while failures loading the types or regions are swallowed.
                    val listD = async {
                        repo.loadList(
                            type = snap.activeTypeId,
                            region = snap.activeRegionName,
                        )
                    }
                    // All three requests are already running, so the order of these awaits does
                    // not change how long the whole load takes.
                    Triple(listD.await(), typesD.await(), regionsD.await())
                }
            }.onSuccess { (list, types, regions) ->
                if (generation != reloadGeneration) return@onSuccess
                _state.update {
                    // The cursor is stored trimmed, and hasNextSince trims it again, so stray
                    // spaces never decide whether more pages exist.
                    it.copy(
                        loading = false,
                        refreshing = false,
                        items = list.items,
                        sinceId = list.since_id.trim(),
                        hasMore = hasNextSince(list.since_id),
                        typeOptions = types,
                        regions = regions,
                        error = null,
                    )
                }
            }.onFailure { e ->
                if (generation != reloadGeneration) return@onFailure
                _state.update {
                    // Items are kept on failure, so a failed refresh leaves the old list in place
                    // and adds an error message.
                    it.copy(
                        loading = false,
                        refreshing = false,
                        error = ApiClient.friendlyNetworkMessage(e),
                    )
                }
            }
        }
    }

    fun refresh() {
        // reload itself has no such guard, so only calls that go through refresh skip a second
        // load while one is in flight.
        if (_state.value.refreshing || _state.value.loading) return
        reload()
    }

    fun loadMore() {
        val s = _state.value
        // A blank sinceId also blocks paging, which covers the time after a filter reset and
        // before the first page arrives.
        if (s.loading || s.loadingMore || !s.hasMore || s.sinceId.isBlank()) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            val sinceId = s.sinceId
            runCatching {
                repo.loadList(
                    sinceId = sinceId,
                    type = s.activeTypeId,
                    region = s.activeRegionName,
                )
            }.onSuccess { page ->
                // hasMore also needs a non-empty page: a cursor of "42" with zero items still
                // stops further paging.
                _state.update {
                    val mergedItems = mergeCompanyItems(it.items, page.items)
                    it.copy(
                        loadingMore = false,
                        items = mergedItems,
                        sinceId = page.since_id.trim(),
                        hasMore = hasNextSince(page.since_id) && page.items.isNotEmpty(),
                    )
                }
            }.onFailure {
                // The failure is not shown, and sinceId and hasMore stay unchanged, so the next
                // loadMore call retries the same cursor.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun selectType(typeId: Int?) {
        if (_state.value.activeTypeId == typeId) return
        // This name is used only for tracking: a null id is labelled "全部", and an id not found in
        // typeOptions gives an empty name.
        val typeName = if (typeId == null) "全部" else _state.value.typeOptions.firstOrNull { it.id == typeId }?.name.orEmpty()
        BehaviorTracker.track(
            "company_list_type_select",
            mapOf("type_id" to (typeId ?: 0), "type_name" to typeName),
        )
        // Clearing the items here makes reload choose loading over refreshing, and the blank
        // sinceId stops loadMore until the new first page arrives.
        _state.update {
            it.copy(
                loading = true,
                items = emptyList(),
                sinceId = "",
                hasMore = true,
                activeTypeId = typeId,
            )
        }
        reload()
    }

    fun selectRegion(regionName: String?) {
        // A blank or whitespace name becomes null, which means no region filter; so passing "  "
        // while no region is selected does nothing.
        val normalized = regionName?.trim()?.takeIf { it.isNotBlank() }
        if (_state.value.activeRegionName == normalized) return
        BehaviorTracker.track(
            "company_list_region_select",
            mapOf("region" to (normalized ?: "全国")),
        )
        _state.update {
            it.copy(
                loading = true,
                items = emptyList(),
                sinceId = "",
                hasMore = true,
                activeRegionName = normalized,
            )
        }
        reload()
    }

    /**
     * locationPermissionGranted is set to true whether or not the coordinates are null; only
     * clearUserLocation sets it back to false.
     */
    fun updateUserLocation(latitude: Double?, longitude: Double?) {
        _state.update {
            it.copy(
                userLatitude = latitude,
                userLongitude = longitude,
                locationPermissionGranted = true,
            )
        }
    }

    fun clearUserLocation() {
        _state.update {
            it.copy(
                userLatitude = null,
                userLongitude = null,
                locationPermissionGranted = false,
            )
        }
    }

    fun toggleFavorite(companyId: Int, onResult: (String) -> Unit) {
        // Returns without calling onResult when the company is not in the list or already has a
        // request pending.
        val item = _state.value.items.firstOrNull { it.company_id == companyId } ?: return
        if (_state.value.favoriteUpdatingIds.contains(companyId)) return
        // Any is_favor above zero counts as favorited, so the request asks for the opposite of the
        // current state.
        val nextFav = item.is_favor <= 0
        _state.update {
            it.copy(favoriteUpdatingIds = it.favoriteUpdatingIds + companyId)
        }
        viewModelScope.launch {
            runCatching { repo.setCompanyFavorite(companyId, nextFav) }
                .onSuccess {
                    _state.update { current ->
                        current.copy(
                            items = current.items.map {
                                // The list changes only after the server accepts the request, so a
                                // failure needs no rollback.
                                if (it.company_id == companyId) it.copy(is_favor = if (nextFav) 1 else 0) else it
                            },
                            favoriteUpdatingIds = current.favoriteUpdatingIds - companyId,
                        )
                    }
                    onResult(if (nextFav) "收藏成功" else "取消收藏成功")
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(favoriteUpdatingIds = it.favoriteUpdatingIds - companyId)
                    }
                    onResult(mapHttpFailureMessage(e, "操作失败"))
                }
        }
    }

    // A blank cursor or "-1" marks the last page.
    private fun hasNextSince(sinceId: String): Boolean {
        // For example, " -1 " trims to "-1" and gives false, "" gives false, and "57" gives true.
        val s = sinceId.trim()
        return s.isNotBlank() && s != "-1"
    }
}
