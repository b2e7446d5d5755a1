/*
 * Holds the UI state for the user's own published items and reloads it on filter and search
 * actions. Each action writes its filter fields into the state and calls fetchList with a full
 * query. fetchList replaces the first page, and loadMore appends later pages using the cursor and
 * the query saved by the latest fetch. A generation counter plus cancelling the previous job keep
 * stale first-page results out, and an in-flight cursor marker stops duplicate page requests.
 */
package com.telrelia.app.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.MyPublishCategoryItem
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.data.repository.PublishRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MyPublishViewModel(
    private val repo: PublishRepository = PublishRepository(),
    private val companyRepo: CompanyInviteRepository = CompanyInviteRepository()
) : ViewModel() {

    private val _state = MutableStateFlow(MyPublishUiState())
    val state: StateFlow<MyPublishUiState> = _state.asStateFlow()
    // Bumped on every new first-page request; results of older requests are dropped.
    private var searchGeneration = 0
    /**
     * The running first-page request, which fetchList cancels before starting another.
     */
    private var searchJob: Job? = null
    /**
     * Cursor of the page request now running, or null; cleared by fetchList and by that request
     * only if it still owns the value.
     */
    private var loadMoreSinceIdInFlight: String? = null
    /**
     * Query of the latest first-page request, reused by loadMore so later pages match the shown
     * filters.
     */
    private var lastQuery: MyPublishSearchParams = MyPublishSearchParams()

    init {
        viewModelScope.launch {
            runCatching { companyRepo.myCompanies() }.onSuccess { list ->
                _state.update { s ->
                    val keep = s.companyFilterId?.let { id -> list.any { it.company_id == id } } == true
                    s.copy(
                        companies = list,
                        companyFilterId = if (keep) s.companyFilterId else null
                    )
                }
            }
        }
        viewModelScope.launch {
            runCatching { repo.myPublishCategories() }.onSuccess { remote ->
                _state.update { s ->
                    val list = (listOf(MyPublishCategoryItem(0, "全部")) +
                        remote.filter { it.category_id > 0 })
                    val cid = s.selectedCategoryId
                    // Example: ids [0, 3, 5] with selected 5 give index 2; a selected id 7 is
                    // absent, so indexOfFirst yields -1, clamped to 0.
                    val index = if (cid != null && cid > 0) {
                        list.indexOfFirst { it.category_id == cid }.coerceAtLeast(0)
                    } else {
                        0
                    }
                    s.copy(categories = list, selectedCategoryIndex = index)
                }
            }
        }
        // The first load shows every status, with no category, type, company or keyword.
        fetchList(MyPublishSearchParams(status = MyPublishFilter.All.status))
    }

    /**
     * Switching status resets every other filter and the keyword, then reloads with the status
     * only.
     */
    fun setFilter(filter: MyPublishFilter) {
        _state.update {
            it.copy(
                filter = filter,
                selectedCategoryIndex = 0,
                selectedCategoryId = null,
                infoTypeFilter = null,
                companyFilterId = null,
                keywordInput = "",
                keyword = ""
            )
        }
        fetchList(MyPublishSearchParams(status = filter.status))
    }

    /** 仅更新输入框，不发请求 */
    fun setKeywordInput(value: String) {
        _state.update { it.copy(keywordInput = value) }
    }

    /** 清空搜索并立即刷新列表 */
    fun clearKeyword() {
        val s = _state.value
        _state.update { it.copy(keywordInput = "", keyword = "") }
        // The query passes an empty keyword explicitly, so it matches the fields just cleared.
        fetchList(MyPublishSearchParams(s.filter.status, s.selectedCategoryId, s.selectedCategoryIndex, s.infoTypeFilter, s.companyFilterId, ""))
    }

    fun selectCategory(index: Int) {
        val i = index.coerceAtLeast(0)
        // An index past the list end, or the "全部" tab with id 0, gives a null category id, which
        // sends no category filter.
        val cid = _state.value.categories.getOrNull(i)?.category_id?.takeIf { it > 0 }
        _state.update { it.copy(selectedCategoryIndex = i, selectedCategoryId = cid) }
        val s = _state.value
        fetchList(MyPublishSearchParams(s.filter.status, cid, i, s.infoTypeFilter, s.companyFilterId, s.keyword))
    }

    fun setInfoTypeFilter(infoType: Int?) {
        _state.update { it.copy(infoTypeFilter = infoType) }
        val s = _state.value
        fetchList(MyPublishSearchParams(s.filter.status, s.selectedCategoryId, s.selectedCategoryIndex, infoType, s.companyFilterId, s.keyword))
    }

    fun setCompanyFilter(companyId: Int?) {
        val cid = companyId?.takeIf { it > 0 }
        _state.update { it.copy(companyFilterId = cid) }
        val s = _state.value
        fetchList(MyPublishSearchParams(s.filter.status, s.selectedCategoryId, s.selectedCategoryIndex, s.infoTypeFilter, cid, s.keyword))
    }

    /** 用当前输入执行首屏请求 */
    fun search() {
        val s = _state.value
        // Only the trimmed input becomes the applied keyword; typing alone changes keywordInput
        // and never reloads.
        val kw = s.keywordInput.trim()
        _state.update { it.copy(keyword = kw) }
        fetchList(MyPublishSearchParams(s.filter.status, s.selectedCategoryId, s.selectedCategoryIndex, s.infoTypeFilter, s.companyFilterId, kw))
    }

    fun refresh(reset: Boolean = true) {
        if (reset) {
            val s = _state.value
            fetchList(MyPublishSearchParams(s.filter.status, s.selectedCategoryId, s.selectedCategoryIndex, s.infoTypeFilter, s.companyFilterId, s.keyword))
        } else {
            loadMore()
        }
    }

    private fun fetchList(query: MyPublishSearchParams) {
        lastQuery = query
        // Incrementing before launch lets the callbacks below ignore results once a newer call has
        // started.
        val myGen = ++searchGeneration
        searchJob?.cancel()
        // Drops any page-request guard so a next-page load for the new list is not blocked by an
        // old cursor.
        loadMoreSinceIdInFlight = null
        searchJob = viewModelScope.launch {
            // Clearing sinceId makes canLoadMore false until the first page returns; the old items
            // stay visible until replaced.
            _state.update {
                it.copy(
                    loading = true,
                    loadingMore = false,
                    loaded = false,
                    sinceId = "",
                    hasMore = true
                )
            }
            runCatching {
                // Blank keywords and non-positive category ids are sent as null.
                val kw = query.keyword?.takeIf { it.isNotBlank() }
                val cid = query.categoryId?.takeIf { it > 0 }
                repo.myPublishList(
                    sinceId = null,
                    status = query.status,
                    keyword = kw,
                    infoType = query.infoType,
                    categoryId = cid,
                    companyId = query.companyId
                )
            }.onSuccess { res ->
                if (myGen != searchGeneration) return@onSuccess
                // The trimmed since_id becomes the next cursor; blank or "-1" means no further
                // pages, so " -1 " gives hasMore false.
                val nextSince = res.since_id.trim()
                _state.update {
                    it.copy(
                        loading = false,
                        loadingMore = false,
                        loaded = true,
                        items = res.items,
                        sinceId = nextSince,
                        hasMore = !(nextSince.isBlank() || nextSince == "-1")
                    )
                }
            }.onFailure {
                // Cancellation is rethrown so a cancelled job ends instead of being handled as a
                // load error.
                if (it is CancellationException) throw it
                if (myGen != searchGeneration) return@onFailure
                // The old items stay on failure, and loaded turns true so the screen can leave its
                // loading view.
                _state.update { s -> s.copy(loading = false, loadingMore = false, loaded = true) }
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Skips when there is nothing more, any load is running, or the cursor is blank or "-1".
        if (!s.hasMore || s.loadingMore || s.loading || !canLoadMore()) return
        val sinceId = s.sinceId.trim()
        // Repeated scroll callbacks with the same cursor start only one request.
        if (loadMoreSinceIdInFlight == sinceId) return
        loadMoreSinceIdInFlight = sinceId
        _state.update { it.copy(loadingMore = true) }
        // Captured now so that a later fetchList changing lastQuery does not alter this request's
        // filters.
        val query = lastQuery
        val myGen = searchGeneration
        viewModelScope.launch {
            try {
                runCatching {
                    val kw = query.keyword?.takeIf { it.isNotBlank() }
                    val cid = query.categoryId?.takeIf { it > 0 }
                    repo.myPublishList(
                        sinceId = sinceId,
                        status = query.status,
                        keyword = kw,
                        infoType = query.infoType,
                        categoryId = cid,
                        companyId = query.companyId
                    )
                }.onSuccess { res ->
                    if (myGen != searchGeneration) return@onSuccess
                    val nextSince = res.since_id.trim()
                    _state.update {
                        // Items already shown are skipped by info_id; for example, shown ids
                        // {1,2,3} and page ids [3,4] append only 4.
                        val existing = it.items.map { item -> item.info_id }.toSet()
                        val append = res.items.filter { item -> item.info_id !in existing }
                        it.copy(
                            loadingMore = false,
                            items = it.items + append,
                            sinceId = nextSince,
                            hasMore = !(nextSince.isBlank() || nextSince == "-1")
                        )
                    }
                }.onFailure {
                    if (it is CancellationException) throw it
                    if (myGen != searchGeneration) return@onFailure
                    _state.update { v -> v.copy(loadingMore = false) }
                }
            } finally {
                // Clears the marker only if fetchList has not reset it and no newer cursor has
                // taken it over.
                if (loadMoreSinceIdInFlight == sinceId) {
                    loadMoreSinceIdInFlight = null
                }
            }
        }
    }

    private fun canLoadMore(): Boolean {
        val since = _state.value.sinceId.trim()
        if (since.isBlank() || since == "-1") return false
        return true
    }

    /**
     * Reports success or failure through onDone; on success the item is removed locally without
     * reloading the list.
     */
    fun delete(infoId: Int, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            runCatching { repo.deletePublish(infoId) }
                .onSuccess {
                    _state.update { s -> s.copy(items = s.items.filterNot { x -> x.info_id == infoId }) }
                    onDone(true)
                }
                .onFailure { onDone(false) }
        }
    }
}
