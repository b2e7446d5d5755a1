/*
 * Turns one pointer press into a tap or a long press. After the first down, a launched coroutine
 * waits 350 ms and fires long-start. The release cancels that wait and fires long-end if
 * long-start already ran, otherwise tap.
 */
package com.telrelia.app.ui.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleShutterTap(
    enabledState: State<Boolean>,
    recordingState: State<Boolean>,
    coroutineScope: CoroutineScope,
    onLongEndState: State<() -> Unit>,
    onTapState: State<() -> Unit>,
    onLongStartState: State<() -> Unit>,
) {
    awaitFirstDown(requireUnconsumed = false)
    // A press is dropped only when the control is disabled and no recording is running.
    if (!enabledState.value && !recordingState.value) return
    var longTriggered = false
    // Holding for 350 ms turns the press into a long press; releasing then ends it instead of tapping.
    val longJob = coroutineScope.launch {
        delay(350)
        longTriggered = true
        onLongStartState.value()
    }
    val up = waitForUpOrCancellation()
    longJob.cancel()
    if (longTriggered) {
        onLongEndState.value()
    } else if (up != null) {
        onTapState.value()
    }
}
