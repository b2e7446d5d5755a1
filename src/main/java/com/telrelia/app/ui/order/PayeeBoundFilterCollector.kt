/*
 * Wraps a downstream collector so that false emissions are dropped. It hands each true value to
 * the downstream collector in order and suspends until that collector returns.
 */
package com.telrelia.app.ui.order

import kotlinx.coroutines.flow.FlowCollector

// Forwards only true values downstream.
internal class PayeeBoundFilterCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            downstream.emit(value)
        }
    }
}
