/*
 * A callable object that captures the context, both callbacks and the UI state once, so each call
 * opens the region picker with the same arguments.
 */
package com.telrelia.app.ui.address

import android.content.Context
import androidx.compose.runtime.State

internal class OpenRegionPickerReference(
    private val context: Context,
    private val onPickLocation: (Double, Double) -> Unit,
    private val requestLocate: () -> Unit,
    private val state: State<AddressEditUiState>
) : () -> Unit {
    override fun invoke() {
        // The State holder is passed on, not its value, so the picker can read the value current
        // at call time.
        openRegionPicker(context, onPickLocation, requestLocate, state)
    }
}
