/*
 * Hooks picked-location handling onto a Boolean flow: every emission makes the collector read a
 * stored pick from the saved state and push it into the form view model.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.ui.location.consumePickedLocation
import kotlinx.coroutines.flow.FlowCollector

/** Applies any picked location stored in the saved state whenever a value is emitted. */
internal class PickedLocationCollector<T>(
    private val savedStateHandle: SavedStateHandle,
    private val vm: CompanyFormViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is ignored. When no location is stored, the result is null and the
        // view model is left untouched.
        savedStateHandle.consumePickedLocation()?.let { vm.applyLocation(it) }
    }
}
