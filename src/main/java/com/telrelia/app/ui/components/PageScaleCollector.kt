/*
 * Collects page indices and sets the shared current scale to the value stored for that page.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector

private class PageScaleCollector(
    private val pageScales: SnapshotStateMap<Int, Float>,
    private val currentScale: MutableFloatState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A page with no stored entry falls back to a scale of 1f.
        currentScale.floatValue = pageScales[value] ?: 1f
    }
}
