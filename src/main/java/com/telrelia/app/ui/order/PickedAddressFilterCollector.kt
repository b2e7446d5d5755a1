/*
 * Wraps a downstream collector so that false emissions are dropped. Each true value is forwarded,
 * and this suspends until the downstream emit returns.
 */
package com.telrelia.app.ui.order

import kotlinx.coroutines.flow.FlowCollector

// Forwards only true values downstream.
internal class PickedAddressFilterCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            downstream.emit(value)
        }
    }
}
