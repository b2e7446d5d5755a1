/*
 * Filters an upstream Boolean flow down to its true values by collecting upstream through an
 * OrderListFilterCollector wrapped around each new collector.
 */
package com.telrelia.app.ui.order

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderListFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OrderListFilterCollector(collector))
    }
}
