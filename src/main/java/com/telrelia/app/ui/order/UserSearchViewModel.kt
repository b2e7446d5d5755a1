/*
 * Holds user search results as Compose state so the dialog recomposes when they change, filling
 * them from the order repository or emptying them.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.data.repository.OrderRepository

class UserSearchViewModel : ViewModel() {
    private val repo = OrderRepository()

    var results by mutableStateOf<List<UserSearchResultItem>>(emptyList())
        private set

    suspend fun searchUsers(keyword: String) {
        // A blank keyword clears the results instead of querying
        if (keyword.trim().isEmpty()) {
            results = emptyList()
            return
        }
        // Trims before querying, so " ann " is sent as "ann"; the repository's list replaces the
        // old results.
        results = repo.searchUsers(keyword.trim())
    }

    fun clearResults() {
        results = emptyList()
    }
}
