/*
 * A Flow that re-emits an upstream Boolean flow with its false values removed, by routing them
 * through PickedAddressFilterCollector.
 */
package com.telrelia.app.ui.order

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PickedAddressFilterFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PickedAddressFilterCollector(collector))
        return
    }
}
