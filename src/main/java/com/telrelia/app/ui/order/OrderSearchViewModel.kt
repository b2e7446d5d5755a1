/*
 * Holds order-search history: history exposes the store's order flow as a StateFlow, commit trims
 * and saves a keyword, and clearHistory clears the history in viewModelScope.
 */
package com.telrelia.app.ui.order

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.local.SearchHistoryStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OrderSearchViewModel : ViewModel() {
    private val historyStore: SearchHistoryStore = TelreliaApp.instance.searchHistoryStore

    /**
     * Starts as an empty list, and collection stops five seconds after the last subscriber leaves.
     */
    val history: StateFlow<List<String>> =
        historyStore.orderHistoryFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList(),
        )

    suspend fun commit(keyword: String): String? {
        val k = keyword.trim()
        // An input of " ab " is saved and returned as "ab"; blank input saves nothing and yields
        // null.
        if (k.isBlank()) return null
        historyStore.addOrder(k)
        return k
    }

    fun clearHistory() {
        viewModelScope.launch { historyStore.clearOrder() }
    }
}
