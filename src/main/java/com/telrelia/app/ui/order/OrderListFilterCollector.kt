/*
 * Wraps a downstream collector and forwards each emitted Boolean only when it is true, so false
 * values never reach it.
 */
package com.telrelia.app.ui.order

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that are true.
class OrderListFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
