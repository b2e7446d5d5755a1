/*
 * Holds a quote list that is split across selectable grids and paged by a since id, and publishes
 * all of its UI data through one state flow. ensureLoaded runs the first index load only once. The
 * index supplies the grids, the first page of groups and the active grid. selectGrid and
 * switchGridByStep replace the list with another grid's first page, loadMore appends later pages,
 * and refresh reloads the index and the current grid together. Each action sets a loading flag,
 * calls the repository on viewModelScope, and clears the flag on both success and failure.
 */
package com.telrelia.app.ui.quote

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.QuoteGrid
import com.telrelia.app.data.api.QuoteGroup
import com.telrelia.app.data.repository.QuoteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuoteViewModel(
    private val repo: QuoteRepository = QuoteRepository()
) : ViewModel() {

    private val _state = MutableStateFlow(QuoteUiState())
    val state: StateFlow<QuoteUiState> = _state.asStateFlow()

    /**
     * Only ensureLoaded reads this flag, so calling loadIndex directly always fetches again.
     */
    private var indexRequested = false

    fun ensureLoaded() {
        if (indexRequested) return
        indexRequested = true
        loadIndex()
    }

    fun loadIndex() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            runCatching { repo.loadIndex() }
                .onSuccess { index ->
                    val activeGridId = index.id.ifBlank { index.grids.firstOrNull()?.id.orEmpty() }
                    // A blank index id falls back to the first grid's id, and to an empty string
                    // when there are no grids.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            grids = index.grids,
                            groups = index.groups,
                            activeGridId = activeGridId,
                            sinceId = index.since_id,
                            hasMore = hasNextSince(index.since_id)
                        )
                    }
                }
                .onFailure {
                    // On failure the groups are cleared, while grids and activeGridId keep their
                    // earlier values.
                    _state.update { it.copy(isLoading = false, groups = emptyList()) }
                }
        }
    }

    fun selectGrid(grid: QuoteGrid) {
        val gridId = grid.id
        // Returns early for a blank id or for the grid that is already active, so reselecting it
        // starts no request.
        if (gridId.isBlank() || gridId == _state.value.activeGridId) return
        viewModelScope.launch {
            // The new grid becomes active and its paging cursor is reset before its first page
            // arrives, while groups still hold the previous grid's items.
            _state.update {
                it.copy(
                    isLoading = true,
                    activeGridId = gridId,
                    sinceId = "",
                    hasMore = true
                )
            }
            runCatching { repo.loadList(gridId) }
                .onSuccess { page ->
                    _state.update {
                        if (it.activeGridId != gridId) it else it.copy(
                            isLoading = false,
                            groups = page.groups,
                            sinceId = page.since_id,
                            hasMore = hasNextSince(page.since_id)
                        )
                    }
                }
                .onFailure {
                    _state.update { it.copy(isLoading = false) }
                }
        }
    }

    fun switchGridByStep(step: Int): Boolean {
        val grids = _state.value.grids
        if (grids.isEmpty()) return false
        // An active id that is missing from grids counts as index 0. With grids [a, b, c] and b
        // active, step 1 selects c, and step -2 gives -1, which returns false without selecting.
        val currentIndex = grids.indexOfFirst { it.id == _state.value.activeGridId }.takeIf { it >= 0 } ?: 0
        val target = currentIndex + step
        if (target !in grids.indices) return false
        selectGrid(grids[target])
        return true
    }

    fun loadMore() {
        val current = _state.value
        // The request and the merge both use this snapshot, so the sinceId and groups are those
        // from the moment loadMore was called.
        if (current.loadingMore || !current.hasMore || current.activeGridId.isBlank()) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            runCatching { repo.loadList(current.activeGridId, current.sinceId) }
                .onSuccess { page ->
                    val merged = mergeQuoteGroups(current.groups, page.groups)
                    // The merge is built from the snapshot groups, not from the state at the
                    // moment the response arrives.
                    _state.update {
                        if (it.activeGridId != current.activeGridId || it.sinceId != current.sinceId) it.copy(loadingMore = false) else it.copy(
                            loadingMore = false,
                            groups = merged,
                            sinceId = page.since_id,
                            hasMore = hasNextSince(page.since_id)
                        )
                    }
                }
                .onFailure {
                    _state.update { it.copy(loadingMore = false) }
                }
        }
    }

    fun refresh() {
        val before = _state.value
        // With no grid known there is no list to refresh, so a full index load runs instead.
        if (before.activeGridId.isBlank() && before.grids.isEmpty()) {
            loadIndex()
            return
        }
        viewModelScope.launch {
            // The refresh indicator appears only when groups are already shown.
            _state.update { it.copy(isRefreshing = before.groups.isNotEmpty()) }
            runCatching {
                val index = repo.loadIndex()
                // The current grid is kept. Otherwise the index id is used, then the first grid's
                // id.
                val activeGridId = before.activeGridId.ifBlank { index.id.ifBlank { index.grids.firstOrNull()?.id.orEmpty() } }
                // With no grid id at all, the index response itself supplies the groups and the
                // since id.
                val page = if (activeGridId.isBlank()) index else repo.loadList(activeGridId)
                Triple(index, page, activeGridId)
            }.onSuccess { (index, page, activeGridId) ->
                _state.update {
                    // An empty grid list or a blank grid id from the response keeps the previous
                    // value.
                    if (it.activeGridId != before.activeGridId) it.copy(isRefreshing = false) else it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        grids = index.grids.ifEmpty { it.grids },
                        groups = page.groups,
                        activeGridId = activeGridId.ifBlank { it.activeGridId },
                        sinceId = page.since_id,
                        hasMore = hasNextSince(page.since_id)
                    )
                }
            }.onFailure {
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }

    private fun mergeQuoteGroups(current: List<QuoteGroup>, next: List<QuoteGroup>): List<QuoteGroup> {
        if (next.isEmpty()) return current
        // Each group's list is copied, so the current groups passed in are never changed.
        val out = current.map { it.copy(list = it.list.toMutableList()) }.toMutableList()
        next.forEach { group ->
            if (group.list.isEmpty()) return@forEach
            val last = out.lastOrNull()
            // A group with the same sc as the last group is joined into it, skipping duplicate
            // price_futures_id values. If the last group holds ids 1 and 2 and the next page
            // brings 2 and 3, the result is 1, 2, 3.
            if (last != null && last.sc == group.sc) {
                val existed = last.list.mapTo(mutableSetOf()) { it.price_futures_id }
                val items = last.list.toMutableList()
                group.list.forEach { item ->
                    if (existed.add(item.price_futures_id)) items.add(item)
                }
                out[out.lastIndex] = last.copy(list = items)
            } else {
                // A group with a different sc is appended whole, without checking for duplicates.
                out.add(group)
            }
        }
        return out
    }

    // A blank or "-1" since id marks the last page.
    private fun hasNextSince(sinceId: String) = sinceId.trim().let { it.isNotBlank() && it != "-1" }
}
