/*
 * Wraps a downstream collector and drops false emissions before they reach it.
 */
package com.telrelia.app.ui.company

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only true values to the downstream collector. */
class FilteredCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // This emit returns only after the downstream emit returns, so a slow consumer also
            // holds back the source.
            collector.emit(value)
        }
    }
}
