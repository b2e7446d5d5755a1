/*
 * Search screen state whose type and placeholder default to the All category's route type and
 * hint.
 */
package com.telrelia.app.ui.search

data class SearchUiState(
    val keyword: String = "",
    val searchType: Int = SearchCategory.All.routeType,
    val placeholder: String = SearchCategory.All.hint,
    val history: List<String> = emptyList(),
    val hotList: List<String> = emptyList()
)
