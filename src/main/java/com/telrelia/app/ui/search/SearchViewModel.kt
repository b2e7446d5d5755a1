/*
 * Holds the search screen's state in one StateFlow, seeded with the category and a placeholder; a
 * placeholder that differs from the category hint acts as a suggested query. On creation it
 * mirrors saved history and loads hot searches once. commitSearch and quickSearch pick the query,
 * reset the placeholder, save it to history and return it.
 */
package com.telrelia.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.local.SearchHistoryStore
import com.telrelia.app.data.repository.SearchRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel(
    initialPlaceholder: String = "",
    initialType: Int = SearchCategory.All.routeType,
) : ViewModel() {
    private val repo = SearchRepository()
    private val historyStore: SearchHistoryStore = TelreliaApp.instance.searchHistoryStore

    /**
     * Read only to build the initial state; later code takes the category from state.searchType.
     */
    private val category: SearchCategory = SearchCategory.fromRouteType(initialType)
    private val _state = MutableStateFlow(
        SearchUiState(
            searchType = category.routeType,
            placeholder = initialPlaceholder.trim().ifBlank { category.hint },
        ),
    )
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            historyStore.historyFlow.collect { list ->
                _state.update { it.copy(history = list) }
            }
        }
        viewModelScope.launch {
            // A failed load is dropped silently and hotSearch keeps its initial value.
            runCatching { repo.hotSearch() }.onSuccess { list ->
                _state.update { it.copy(hotList = list) }
            }
        }
    }

    fun setKeyword(value: String) {
        _state.update { s ->
            val hint = SearchCategory.fromRouteType(s.searchType).hint
            // Typing a keyword replaces a custom placeholder with the category hint.
            val next = if (value.isBlank() || s.placeholder == hint) {
                s.placeholder
            } else {
                hint
            }
            s.copy(keyword = value, placeholder = next)
        }
    }

    fun setSearchType(type: Int) {
        val cat = SearchCategory.fromRouteType(type)
        _state.update {
            it.copy(
                searchType = cat.routeType,
                placeholder = cat.hint,
            )
        }
    }

    fun clearHistory() {
        viewModelScope.launch { historyStore.clear() }
    }

    suspend fun commitSearch(): String? {
        val s = _state.value
        val hint = SearchCategory.fromRouteType(s.searchType).hint
        var q = s.keyword.trim()
        // Keyword "  " with placeholder "calculus" searches "calculus"; if the placeholder equals
        // the hint, the result is null.
        if (q.isBlank() && s.placeholder != hint) {
            q = s.placeholder.trim()
        }
        if (q.isBlank()) return null
        // Resetting the placeholder to the hint means a suggestion is used at most once.
        _state.update { it.copy(keyword = q, placeholder = hint) }
        historyStore.add(q)
        return q
    }

    /**
     * Ignores the typed keyword and placeholder and searches the given word directly.
     */
    suspend fun quickSearch(word: String): String? {
        val q = word.trim()
        if (q.isBlank()) return null
        val hint = SearchCategory.fromRouteType(_state.value.searchType).hint
        _state.update { it.copy(keyword = q, placeholder = hint) }
        historyStore.add(q)
        return q
    }
}
