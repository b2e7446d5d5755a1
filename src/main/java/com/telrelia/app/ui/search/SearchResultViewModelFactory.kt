/*
 * Builds a SearchResultViewModel from the query, route type and optional city passed to the
 * screen, whatever class is requested.
 */
package com.telrelia.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SearchResultViewModelFactory(
    private val query: String,
    private val searchType: Int,
    private val cityCode: Long? = null,
    private val cityName: String = ""
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SearchResultViewModel(query, searchType, cityCode, cityName) as T
}
