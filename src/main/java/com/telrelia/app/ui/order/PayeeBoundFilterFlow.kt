/*
 * A Flow that re-emits an upstream Boolean flow with its false values removed, by routing them
 * through PayeeBoundFilterCollector.
 */
package com.telrelia.app.ui.order

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PayeeBoundFilterFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect builds a fresh filter collector and returns only when the upstream flow
        // completes.
        upstream.collect(PayeeBoundFilterCollector(collector))
        return
    }
}
