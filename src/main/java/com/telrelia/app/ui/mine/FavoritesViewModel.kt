/*
 * Drives a paged, searchable list of the user's favorites in three kinds: type 0, type 1, and any
 * other type value. All screen state lives in one immutable FavoritesUiState inside a
 * MutableStateFlow, and every action replaces it through update. Most actions end by launching
 * fetchPage, which reads the current type, keyword and sinceId cursor, calls the matching
 * repository list method, and passes the page to an apply function that merges it. Manage mode
 * keeps a set of selected ids, which batchUnfavorite removes on the server and then drops from the
 * local list.
 */
package com.telrelia.app.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.FavoriteCompanyItem
import com.telrelia.app.data.api.FavoriteInfoItem
import com.telrelia.app.data.api.FavoriteUserItem
import com.telrelia.app.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FavoritesViewModel(private val repo: UserRepository = UserRepository()) : ViewModel() {

    /**
     * Single mutable copy of the state; observers only get the read-only view below.
     */
    private val _state = MutableStateFlow(FavoritesUiState())
    val state: StateFlow<FavoritesUiState> = _state.asStateFlow()

    init {
        // Loads the first page of the starting type as soon as the view model is built.
        refresh(reset = true)
    }

    fun switchType(type: Int) {
        // Selection, cursor and search are cleared because ids and sinceId only make sense for one
        // list type; the reset fetch then starts with no cursor.
        _state.update { it.copy(favoriteType = type, keywordInput = "", keyword = "", manageMode = false, selectedIds = emptySet()) }
        refresh(reset = true)
    }

    /**
     * Only edits the text field; the keyword used in requests changes only through search or
     * clearKeyword.
     */
    fun setKeywordInput(v: String) = _state.update { it.copy(keywordInput = v) }

    fun clearKeyword() {
        _state.update { it.copy(keywordInput = "", keyword = "") }
        refresh(reset = true)
    }

    fun search() {
        // The trimmed input becomes the committed keyword, and fetchPage sends a blank keyword as
        // null.
        _state.update { it.copy(keyword = _state.value.keywordInput.trim()) }
        refresh(reset = true)
    }

    fun toggleManageMode() {
        _state.update {
            // Leaving manage mode also drops the selection so old ids are not kept.
            if (it.manageMode) it.copy(manageMode = false, selectedIds = emptySet())
            else it.copy(manageMode = true)
        }
    }

    fun toggleSelect(id: Int) {
        _state.update {
            val next = it.selectedIds.toMutableSet()
            // Flips membership, e.g. {3, 5} with id 5 becomes {3}.
            if (next.contains(id)) next.remove(id) else next.add(id)
            it.copy(selectedIds = next)
        }
    }

    fun toggleSelectAll() {
        // Ids come from the visible list of the current type; an empty list changes nothing.
        val ids = currentItemIds()
        if (ids.isEmpty()) return
        _state.update { st ->
            val allSelected = ids.all { st.selectedIds.contains(it) }
            // If every visible id is selected the set is cleared, otherwise it becomes exactly the
            // visible ids, e.g. visible [1, 2, 3] with {1} selected becomes {1, 2, 3}.
            st.copy(selectedIds = if (allSelected) emptySet() else ids.toSet())
        }
    }

    fun refresh(reset: Boolean = true) {
        viewModelScope.launch { fetchPage(reset) }
    }

    /**
     * Cursor of the load-more request now running, used to drop a second trigger for the same
     * cursor.
     */
    private var loadMoreSinceIdInFlight: String? = null

    fun loadMore() {
        val s = _state.value
        // No next page while the first page or another page is loading, or after the last page.
        if (!s.hasMore || s.loadingMore || s.loading) return
        if (!canLoadMore()) return
        val anchorSince = s.sinceId.trim()
        if (loadMoreSinceIdInFlight == anchorSince) return
        loadMoreSinceIdInFlight = anchorSince
        viewModelScope.launch {
            // The finally block checks the anchor before clearing it, because a reset sets this
            // field to null and a later load may already have stored a different anchor.
            try {
                fetchPage(reset = false)
            } finally {
                // 同一分页 anchor 的请求结束后允许下一次合法触发
                if (loadMoreSinceIdInFlight == anchorSince) loadMoreSinceIdInFlight = null
            }
        }
    }

    /**
     * Bumped on every reset; a reply whose fetch began under an older value is ignored.
     */
    private var fetchGeneration = 0

    private suspend fun fetchPage(reset: Boolean) {
        if (reset) {
            // A reset forgets the in-flight anchor and the cursor so the first page is requested
            // without sinceId.
            fetchGeneration++
            loadMoreSinceIdInFlight = null
            _state.update { it.copy(loading = true, loadingMore = false, loaded = false, error = false, sinceId = "", hasMore = true) }
        } else {
            _state.update { it.copy(loadingMore = true) }
        }
        // Read after the flags are set so type, keyword and cursor are the ones in effect now.
        val st = _state.value
        val gen = fetchGeneration
        val kw = st.keyword.takeIf { it.isNotBlank() }
        // A reset always sends null; a next page sends the stored cursor, or null if it is blank.
        val sid = if (reset) null else st.sinceId.takeIf { it.isNotBlank() }
        // 0: info, 1: company, other: user
        when (st.favoriteType) {
            0 -> {
                runCatching { repo.favoriteInfoList(sinceId = sid, keyword = kw) }
                    .also { if (gen != fetchGeneration) return }
                    .onSuccess { applyInfoPage(it.items, it.since_id.trim(), reset) }
                    .onFailure { failPage(reset) }
            }
            1 -> {
                runCatching { repo.favoriteCompanyList(sinceId = sid, keyword = kw) }
                    .also { if (gen != fetchGeneration) return }
                    .onSuccess { applyCompanyPage(it.items, it.since_id.trim(), reset) }
                    .onFailure { failPage(reset) }
            }
            else -> {
                runCatching { repo.favoriteUserList(sinceId = sid, keyword = kw) }
                    .also { if (gen != fetchGeneration) return }
                    .onSuccess { applyUserPage(it.items, it.since_id.trim(), reset) }
                    .onFailure { failPage(reset) }
            }
        }
    }

    /**
     * A failed next page clears only the loading flags; items and cursor stay, so a later loadMore
     * retries the same cursor. A failed first page empties the lists and the selection, so the
     * screen shows the retry text, not the last type's or keyword's items as the result.
     */
    private fun failPage(reset: Boolean) = _state.update { s ->
        if (!reset) s.copy(loading = false, loadingMore = false, loaded = true)
        else s.copy(
            loading = false, loadingMore = false, loaded = true, error = true,
            infoItems = emptyList(), companyItems = emptyList(), userItems = emptyList(), selectedIds = emptySet(),
        )
    }

    /**
     * A reset replaces the list; a next page appends only items with a new info_id, e.g. old [1,
     * 2] plus page [2, 3] gives [1, 2, 3]. A blank or "-1" cursor ends paging, and the selection
     * is kept when appending.
     */
    private fun applyInfoPage(items: List<FavoriteInfoItem>, nextSince: String, reset: Boolean) {
        _state.update { s ->
            val merged = if (reset) items else {
                val oldIds = s.infoItems.map { it.info_id }.toSet()
                s.infoItems + items.filterNot { oldIds.contains(it.info_id) }
            }
            s.copy(
                loading = false, loadingMore = false, loaded = true,
                infoItems = merged,
                sinceId = nextSince,
                hasMore = nextSince.isNotBlank() && nextSince != "-1",
                selectedIds = if (reset) emptySet() else s.selectedIds
            )
        }
    }

    private fun applyCompanyPage(items: List<FavoriteCompanyItem>, nextSince: String, reset: Boolean) {
        _state.update { s ->
            val merged = if (reset) items else {
                // Same merge as for the first type, keyed by company_id.
                val oldIds = s.companyItems.map { it.company_id }.toSet()
                s.companyItems + items.filterNot { oldIds.contains(it.company_id) }
            }
            s.copy(
                loading = false, loadingMore = false, loaded = true,
                companyItems = merged,
                sinceId = nextSince,
                hasMore = nextSince.isNotBlank() && nextSince != "-1",
                selectedIds = if (reset) emptySet() else s.selectedIds
            )
        }
    }

    private fun applyUserPage(items: List<FavoriteUserItem>, nextSince: String, reset: Boolean) {
        _state.update { s ->
            val merged = if (reset) items else {
                // Same merge again, keyed by user_id.
                val oldIds = s.userItems.map { it.user_id }.toSet()
                s.userItems + items.filterNot { oldIds.contains(it.user_id) }
            }
            s.copy(
                loading = false, loadingMore = false, loaded = true,
                userItems = merged,
                sinceId = nextSince,
                hasMore = nextSince.isNotBlank() && nextSince != "-1",
                selectedIds = if (reset) emptySet() else s.selectedIds
            )
        }
    }

    fun batchUnfavorite(onDone: (ok: Boolean) -> Unit) {
        val st = _state.value
        val ids = st.selectedIds.toList()
        // Reports false at once when nothing is selected or a batch is already being submitted.
        if (ids.isEmpty() || st.batchSubmitting) { onDone(false); return }
        viewModelScope.launch {
            _state.update { it.copy(batchSubmitting = true) }
            // Uses the type and ids captured before launch; the removal below filters by that same
            // captured selection.
            runCatching { repo.batchUnfavorite(st.favoriteType, ids) }
                .onSuccess {
                    _state.update { s ->
                        when (s.favoriteType) {
                            0 -> s.copy(
                                infoItems = s.infoItems.filterNot { st.selectedIds.contains(it.info_id) },
                                manageMode = false, selectedIds = emptySet(), batchSubmitting = false
                            )
                            1 -> s.copy(
                                companyItems = s.companyItems.filterNot { st.selectedIds.contains(it.company_id) },
                                manageMode = false, selectedIds = emptySet(), batchSubmitting = false
                            )
                            else -> s.copy(
                                userItems = s.userItems.filterNot { st.selectedIds.contains(it.user_id) },
                                manageMode = false, selectedIds = emptySet(), batchSubmitting = false
                            )
                        }
                    }
                    // Awaited before onDone(true), so an emptied list has already reloaded its
                    // first page when the caller is told.
                    refillIfNeeded()
                    onDone(true)
                }
                .onFailure { _state.update { it.copy(batchSubmitting = false) } }
                .also { if (it.isFailure) onDone(false) }
        }
    }

    /**
     * Counts items in the list of the current type; zero triggers a fresh first-page fetch.
     */
    private suspend fun refillIfNeeded() {
        val st = _state.value
        val current = when (st.favoriteType) {
            0 -> st.infoItems.size
            1 -> st.companyItems.size
            else -> st.userItems.size
        }
        if (current == 0) fetchPage(reset = true)
    }

    /**
     * Picks the ids of the list that matches the current favoriteType.
     */
    private fun currentItemIds(): List<Int> = when (_state.value.favoriteType) {
        0 -> _state.value.infoItems.map { it.info_id }
        1 -> _state.value.companyItems.map { it.company_id }
        else -> _state.value.userItems.map { it.user_id }
    }

    private fun canLoadMore(): Boolean {
        val sid = _state.value.sinceId.trim()
        // Applies the same end rule as hasMore to the trimmed cursor: blank or "-1" means no next
        // page.
        return sid.isNotBlank() && sid != "-1"
    }
}
