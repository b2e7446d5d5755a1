/*
 * Watches pointer presses on a field and runs the current focus callback when a press starts while
 * the field is already focused.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown

private suspend fun AwaitPointerEventScope.watchFocusTaps(
    wasFocusedState: State<Boolean>,
    onFocusState: State<(() -> Unit)?>,
) {
    // Observe in the initial pass so taps are seen before children handle them
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        if (event.changes.any { it.changedToDown() }) {
            if (wasFocusedState.value) {
                // Both states are read at the time of the tap, so the latest callback is used, and
                // a null callback does nothing.
                onFocusState.value?.invoke()
            }
        }
    }
}
