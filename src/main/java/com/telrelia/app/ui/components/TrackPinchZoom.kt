/*
 * Runs one pinch gesture: it waits until two pointers are pressed, then scales and pans until
 * every pointer lifts. Scale and offset are shared states that the caller reads.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChanged

private suspend fun AwaitPointerEventScope.trackPinchZoom(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    var event: PointerEvent
    // Wait for two pressed pointers on the Initial pass, so the pinch is seen
    // before other handlers get the events.
    do {
        event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val pressedCount = event.changes.count { change -> change.pressed }
        if (pressedCount >= 2) break
        // If every pointer is released before a second one is pressed, the gesture ends without
        // changing scale or offset.
        if (event.changes.none { change -> change.pressed }) return
    } while (true)

    do {
        event = awaitPointerEvent(pass = PointerEventPass.Main)
        val zoomChange = event.calculateZoom()
        val panChange = event.calculatePan()
        // Scale is kept between 1 and 4. For example, 3.5 times a 1.5 zoom gives 5.25, which is
        // stored as 4.
        val newScale = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
        scale.floatValue = newScale
        // Panning applies only above scale 1. Back at 1, the offset resets to zero.
        if (newScale > 1f) {
            offset.value = offset.value + panChange
        } else {
            offset.value = Offset.Zero
        }
        event.changes.forEach { change ->
            if (change.pressed && change.positionChanged()) {
                // Only pressed changes that moved are consumed, which marks this motion as used by
                // the pinch.
                change.consume()
            }
        }
    } while (event.changes.any { change -> change.pressed })
}
