/*
 * Runs a user search for the text currently held in the keyword state.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState

internal suspend fun launchSearch(
    keyword: MutableState<String>,
    viewModel: UserSearchViewModel,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // Reads the keyword once, so the search uses this snapshot.
    val query = keyword.value
    userSearchDialogRunSearch(viewModel, isSearching, hasSearched, errorMessage, query)
}
