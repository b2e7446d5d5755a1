/*
 * Collects a Boolean flow and, on each emission, sets the saved "payee_bound_ready" entry to false
 * and reloads the list for the current tab and keyword.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.FlowCollector

internal class ReloadOnEmit(
    private val savedStateHandle: SavedStateHandle,
    private val vm: OrderListViewModel,
    private val selectedTabState: MutableIntState,
    private val appliedKeywordState: MutableState<String>
) : FlowCollector<Boolean> {
    // Consumes the "payee bound" signal and reloads the list.
    override suspend fun emit(value: Boolean) {
        // Runs for every emitted value, true or false; the entry is reset before reload, so it
        // reads false even if reload suspends or throws.
        savedStateHandle.set("payee_bound_ready", false)
        vm.reload(selectedTabState.intValue, appliedKeywordState.value)
    }
}
