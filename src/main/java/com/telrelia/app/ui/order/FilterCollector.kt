/*
 * Wraps a downstream collector so false emissions never reach it.
 */
package com.telrelia.app.ui.order

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that are true.
class FilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
