/*
 * Reports batches of exposed items to analytics after clearing them from a shared pending map
 * keyed by infoId.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.analytics.InfoExposeItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * 曝光收集器：收到一批曝光项目后，先从pendingExpose中移除这些项目，
 * 再批量上报曝光数据。
 */
class ExposeCollector(
    private val source: String,
    private val pendingExpose: SnapshotStateMap<Int, InfoExposeItem>
) : FlowCollector<List<InfoExposeItem>> {
    override suspend fun emit(value: List<InfoExposeItem>) {
        // Empty batches are dropped, so no empty report is sent.
        if (value.isEmpty()) return
        // Works on a copy, so both removal and reporting use the same snapshot of the batch.
        val items = value.toList()
        items.forEach { pendingExpose.remove(it.infoId) }
        BehaviorTracker.trackInfoExposeBatch(source, items)
    }
}
