/*
 * Repeats the user search with the keyword's current text, taking the same
 * userSearchDialogRunSearch path and flags as launchSearch.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState

internal suspend fun launchRetrySearch(
    keyword: MutableState<String>,
    viewModel: UserSearchViewModel,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    val query = keyword.value
    userSearchDialogRunSearch(viewModel, isSearching, hasSearched, errorMessage, query)
}
