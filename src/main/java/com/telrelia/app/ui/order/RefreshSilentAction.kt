/*
 * Asks the view model for a silent refresh using the tab index and keyword held in shared Compose
 * state.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshSilentAction(
    private val vm: OrderListViewModel,
    private val selectedTabState: MutableIntState,
    private val appliedKeywordState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both states are read when the action runs, not when it is built, so a tab or keyword
        // changed after construction is still used.
        vm.refreshSilent(selectedTabState.intValue, appliedKeywordState.value)
    }
}
