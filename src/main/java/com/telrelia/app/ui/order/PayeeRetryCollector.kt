/*
 * Collects Boolean emissions and, for each one, resets a saved-state flag and marks a payee retry
 * as pending.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.FlowCollector

private class PayeeRetryCollector(
    private val savedStateHandle: SavedStateHandle,
    private val pendingPayeeRetry: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is ignored, so every emission clears "payee_bound_ready" before it
        // raises pendingPayeeRetry.
        savedStateHandle["payee_bound_ready"] = false
        pendingPayeeRetry.value = true
        return Unit
    }
}
