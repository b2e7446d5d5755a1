/*
 * Keeps a paged bill list for one direction tab as Compose state and fetches it through
 * OrderRepository. reload clears everything and fetches the first page. refreshSilent swaps in a
 * fresh first page without clearing. loadMore appends the page after the last item's fund_id.
 * loadedKey records the current tab, and callbacks check it so that replies for a tab the user has
 * left are dropped.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.UserBillItem
import com.telrelia.app.data.api.UserBillMonthSummary
import com.telrelia.app.data.repository.OrderRepository
import kotlinx.coroutines.launch

class BillListViewModel(
    private val repo: OrderRepository = OrderRepository()
) : ViewModel() {

    var items by mutableStateOf<List<UserBillItem>>(emptyList())
        private set
    var months by mutableStateOf<List<UserBillMonthSummary>>(emptyList())
        private set
    var hasMore by mutableStateOf(true)
        private set
    var loading by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Direction of the latest reload. It is null until the first reload, so the first loadIfStale
     * call always reloads.
     */
    private var loadedKey: String? = null

    /**
     * Returns true when it starts a reload, either because the tab changed or because the list is
     * empty, so an empty result is fetched again on every call.
     */
    fun loadIfStale(direction: String): Boolean {
        if (loadedKey == direction && items.isNotEmpty()) return false
        reload(direction)
        return true
    }

    fun reload(direction: String) {
        loadedKey = direction
        loading = true
        error = null
        // Cleared before the request so the previous tab's rows never show under the new tab.
        items = emptyList()
        months = emptyList()
        hasMore = true
        viewModelScope.launch {
            runCatching { repo.bills(apiDirection(direction)) }
                .onSuccess { r ->
                    if (loadedKey == direction) {
                        items = r.list
                        months = r.months
                        hasMore = r.has_more
                        error = null
                    }
                }
                .onFailure { e ->
                    if (loadedKey == direction) error = repo.friendlyError(e, "加载失败")
                }
            // A reply for an old tab leaves loading alone, because the newer reload owns that
            // flag.
            if (loadedKey == direction) loading = false
        }
    }

    fun refreshSilent(direction: String) {
        // Does nothing while a full reload is running or nothing is loaded yet.
        if (loadedKey != direction || items.isEmpty() || loading) return
        viewModelScope.launch {
            runCatching { repo.bills(apiDirection(direction)) }
                .onSuccess { r ->
                    if (loadedKey != direction) return@onSuccess
                    // Replace the first page with fresh data and keep only the already paged items
                    // that are neither in the fresh page nor in the old head of the same size.
                    val headCount = r.list.size.coerceAtLeast(1)
                    val incomingIds = r.list.map { it.fund_id }.toSet()
                    val paginated = items
                        .filterNot { it.fund_id in incomingIds }
                        .filterNot { candidate -> items.take(headCount).any { it.fund_id == candidate.fund_id } }
                    items = r.list + paginated
                    months = mergeMonths(months, r.months)
                    // Paging stays open if older items survived the merge.
                    hasMore = r.has_more || paginated.isNotEmpty()
                }
        }
    }

    fun loadMore(direction: String) {
        if (loadingMore || !hasMore) return
        // The cursor is the last loaded item's fund_id, so an empty list cannot page.
        val last = items.lastOrNull() ?: return
        val cursor = last.fund_id
        viewModelScope.launch {
            loadingMore = true
            runCatching { repo.bills(apiDirection(direction), cursor) }
                .onSuccess { r ->
                    if (loadedKey == direction) {
                        items = items + r.list
                        months = mergeMonths(months, r.months)
                        hasMore = r.has_more
                    }
                }
            // Reset after both success and failure. A failed page sets no error.
            loadingMore = false
        }
    }

    companion object {
        fun apiDirection(tab: String): String = when (tab) {
            "in", "out" -> tab
            else -> "all"
        }

        fun mergeMonths(
            current: List<UserBillMonthSummary>,
            incoming: List<UserBillMonthSummary>
        ): List<UserBillMonthSummary> {
            if (incoming.isEmpty()) return current
            val map = linkedMapOf<String, UserBillMonthSummary>()
            for (m in current) map[m.year_month] = m
            // Incoming entries replace current ones with the same year_month. The result is sorted
            // descending by the year_month string.
            for (m in incoming) map[m.year_month] = m
            return map.values.sortedByDescending { it.year_month }
        }
    }
}
