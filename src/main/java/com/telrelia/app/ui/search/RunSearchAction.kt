/*
 * A no-argument callback that passes its stored view model and keyword state to runSearch.
 */
package com.telrelia.app.ui.search

import androidx.compose.runtime.MutableState

internal class RunSearchAction(
    private val vm: SearchResultViewModel,
    private val keywordState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        runSearch(vm, keywordState)
    }
}
