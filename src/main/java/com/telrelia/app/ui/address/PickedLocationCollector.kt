/*
 * The Boolean that is emitted is never read, so any emission triggers only a lookup. The view
 * model is called only when a picked result is present.
 */
package com.telrelia.app.ui.address

import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.ui.location.consumePickedLocation
import kotlinx.coroutines.flow.FlowCollector

/**
 * 消费 dispatch 信号的下游收集器：
 * 从 savedStateHandle 取出选点结果（若有），交给 vm.applyPickedLocation。
 */
internal class PickedLocationCollector(
    private val savedStateHandle: SavedStateHandle?,
    private val vm: AddressEditViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A null result ends the call here, and the view model is left untouched.
        val loc = savedStateHandle?.consumePickedLocation() ?: return
        vm.applyPickedLocation(loc)
    }
}
