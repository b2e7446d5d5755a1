/*
 * Each collect call collects the source again and wraps the caller's collector, so filtering
 * applies to every collection separately.
 */
package com.telrelia.app.ui.address

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 把任意 Flow<Boolean> 作为 picker 信号源的过滤适配器。emit false 的元素不会到达下游。 */
internal class FilteredFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspends until the source completes.
        source.collect(FilteringCollector(collector))
    }
}
