/*
 * On every collect, runs the source again, with each value passing through FilteredCollector.
 */
package com.telrelia.app.ui.company

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FilteredCollector(collector))
    }
}
