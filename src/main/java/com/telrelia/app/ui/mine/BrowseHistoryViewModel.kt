/*
 * Drives a three-tab, cursor-paged browse-history list, using UserRepository to list and clear
 * entries and CompanyRepository to toggle a company's favorite flag. All screen state lives in one
 * immutable BrowseHistoryUiState inside a StateFlow and is replaced through update and copy.
 * Creation and tab switches go through refresh, which runs fetchPage with reset. loadMore runs
 * fetchPage from the stored sinceId cursor, and applyPage merges each page into the list. A
 * response is dropped if browseType changed while its request was running, so a slow reply for an
 * old tab never overwrites the new tab's list.
 */
package com.telrelia.app.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.BrowseHistoryItem
import com.telrelia.app.data.api.BrowseHistoryListData
import com.telrelia.app.data.repository.CompanyRepository
import com.telrelia.app.data.repository.UserRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BrowseHistoryViewModel(
    private val repo: UserRepository = UserRepository(),
    private val companyRepo: CompanyRepository = CompanyRepository()
) : ViewModel() {

    private val _state = MutableStateFlow(BrowseHistoryUiState())
    val state: StateFlow<BrowseHistoryUiState> = _state.asStateFlow()

    /** 当前正在加载更多的 since_id，同一 since_id 加载期间不重复请求 */
    private var loadMoreSinceIdInFlight: String? = null

    /**
     * The first page loads as soon as the view model is created, before any screen calls refresh.
     */
    init {
        refresh(true)
    }

    fun switchTab(browseType: Int) {
        // Only types 0, 1 and 2 are accepted, and choosing the tab already shown does nothing, so
        // tapping it again does not reload.
        if (browseType !in 0..2) return
        if (_state.value.browseType == browseType) return
        // Clearing the cursor guard lets the new tab load more from its own first cursor while an
        // older request for the previous tab may still be pending.
        loadMoreSinceIdInFlight = null
        _state.update {
            it.copy(
                browseType = browseType,
                loading = true,
                loadingMore = false,
                error = false,
                items = emptyList(),
                sinceId = "",
                hasMore = true
            )
        }
        refresh(true)
    }

    fun refresh(reset: Boolean = true) {
        viewModelScope.launch { fetchPage(reset) }
    }

    fun loadMore() {
        val current = _state.value
        // Does nothing while a first page or another page is loading, or after the last page
        // reported no more data.
        if (!current.hasMore || current.loadingMore || current.loading) return
        if (!canLoadMore()) return
        val sinceKey = current.sinceId.trim()
        // The guard is keyed by cursor, so two scroll events that both see sinceId "20_5" send
        // only one request.
        if (loadMoreSinceIdInFlight == sinceKey) return
        loadMoreSinceIdInFlight = sinceKey
        viewModelScope.launch {
            try {
                fetchPage(reset = false)
            } finally {
                // The guard is cleared only if it still holds this key, because a reset may
                // already have nulled it or a newer load may have set another key.
                if (loadMoreSinceIdInFlight == sinceKey) {
                    loadMoreSinceIdInFlight = null
                }
            }
        }
    }

    fun clearCurrent(onDone: (Boolean) -> Unit) {
        val currentState = _state.value
        // Reports false at once when there is nothing to clear or a clear is already running.
        // Otherwise the result comes from the repository call.
        if (currentState.items.isEmpty() || currentState.clearing) {
            onDone(false)
            return
        }
        val browseType = currentState.browseType
        viewModelScope.launch {
            _state.update { it.copy(clearing = true) }
            runCatching { repo.clearBrowseHistory(browseType) }
                .onSuccess {
                    _state.update {
                        // If the user switched tabs during the call, the list on screen belongs to
                        // another tab, so only the clearing flag is reset.
                        if (it.browseType != browseType) {
                            it.copy(clearing = false)
                        } else {
                            it.copy(
                                clearing = false,
                                items = emptyList(),
                                sinceId = "",
                                hasMore = false
                            )
                        }
                    }
                    onDone(true)
                }
                .onFailure {
                    _state.update { it.copy(clearing = false) }
                    onDone(false)
                }
        }
    }

    fun toggleCompanyFavorite(companyId: Int) {
        // Invalid ids and ids with a request already in progress are ignored, so each company has
        // at most one favorite request at a time.
        if (companyId <= 0 || companyId in _state.value.favoriteUpdatingIds) return
        val company = _state.value.items.firstOrNull { it.company?.company_id == companyId }?.company ?: return
        // An is_favor of 0 or less counts as not favorited, so the request sets it. For example,
        // is_favor 1 gives next = false, which removes the favorite.
        val next = company.is_favor <= 0
        viewModelScope.launch {
            _state.update { it.copy(favoriteUpdatingIds = it.favoriteUpdatingIds + companyId) }
            runCatching { companyRepo.setCompanyFavorite(companyId, next) }
                .onSuccess {
                    val favorFlag = if (next) 1 else 0
                    _state.update {
                        // Every entry that refers to this company is updated, because the list can
                        // hold several entries for one company.
                        it.copy(
                            items = it.items.map { item ->
                                if (item.company?.company_id == companyId) {
                                    item.copy(
                                        company = item.company.copy(is_favor = favorFlag)
                                    )
                                } else {
                                    item
                                }
                            },
                            favoriteUpdatingIds = it.favoriteUpdatingIds - companyId
                        )
                    }
                    AppToast.show(if (next) "收藏成功" else "取消收藏成功")
                }
                .onFailure {
                    _state.update { it.copy(favoriteUpdatingIds = it.favoriteUpdatingIds - companyId) }
                    AppToast.show(if (next) "收藏失败" else "取消收藏失败")
                }
        }
    }

    private suspend fun fetchPage(reset: Boolean) {
        if (reset) {
            loadMoreSinceIdInFlight = null
            _state.update { it.copy(loading = true, loadingMore = false, error = false, sinceId = "", hasMore = true) }
        } else {
            _state.update { it.copy(loadingMore = true) }
        }
        val request = _state.value
        val browseType = request.browseType
        // A reset always starts from cursor "0_0". A later page sends the stored cursor, or null
        // when that cursor is blank.
        val sinceId = if (reset) "0_0" else request.sinceId.takeIf { it.isNotBlank() }
        runCatching {
            repo.browseHistoryList(
                sinceId = sinceId,
                browseType = browseType,
                infoType = null
            )
        }
            .onSuccess { data: BrowseHistoryListData ->
                if (_state.value.browseType != browseType) return@onSuccess
                applyPage(data.items, data.since_id.trim(), reset)
            }
            .onFailure {
                if (_state.value.browseType != browseType) return@onFailure
                _state.update { it.copy(loading = false, loadingMore = false, error = true) }
            }
    }

    private fun applyPage(items: List<BrowseHistoryItem>, nextSince: String, reset: Boolean) {
        // The deduplication key is browse_type plus item_id when item_id is positive, and info_id
        // otherwise. For example, type 1 with item_id 0 and info_id 42 gives "1_42".
        fun key(item: BrowseHistoryItem) = "${item.browse_type}_${item.item_id?.takeIf { it > 0 } ?: item.info_id}"
        _state.update { current ->
            val mergedItems = if (reset) {
                items
            } else {
                val existingKeys = current.items.map { key(it) }.toSet()
                // Appended pages keep the existing order and drop entries already shown, so
                // overlapping pages never produce duplicates.
                current.items + items.filter { key(it) !in existingKeys }
            }
            current.copy(
                loading = false,
                loadingMore = false,
                error = false,
                items = mergedItems,
                sinceId = nextSince,
                hasMore = nextSince.isNotBlank() && nextSince != "-1" && items.isNotEmpty()
            )
        }
    }

    private fun canLoadMore(): Boolean {
        val sinceId = _state.value.sinceId.trim()
        // Applies the same end-of-list rule as hasMore, but to the cursor currently stored in
        // state.
        return sinceId.isNotBlank() && sinceId != "-1"
    }
}
