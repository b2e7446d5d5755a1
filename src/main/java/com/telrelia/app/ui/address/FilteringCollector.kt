/*
 * FilteredFlow wraps each caller's collector in this class, so false values are dropped before any
 * downstream work runs.
 */
package com.telrelia.app.ui.address

import kotlinx.coroutines.flow.FlowCollector

/**
 * 内部下游 collector：只有值为 true 时才向外层 collector 转发。
 */
internal class FilteringCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Only true ever reaches this line.
            downstream.emit(value)
        }
    }
}
