/*
 * Draws grey hint text behind the empty title and description fields, and turns raw focus events
 * into one-shot focused and unfocused callbacks. The focus handler keeps the last seen focus in a
 * caller-owned MutableState, so the same state must be passed on every event. The empty functions
 * serve as do-nothing callbacks.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.sp

// Placeholder colour and the small callbacks and focus helpers used by the publish editor panel.

private val Placeholder = Color(0xFFB7B7B7)

private fun emptyClickAction() {}

private fun noOpAction() {}

private fun ignoreCoordinates(it: LayoutCoordinates) {}

@Composable
private fun titlePlaceholderContent(
    titleText: String,
    inner: @Composable () -> Unit,
) {
    // The hint shows only while the text is empty, but inner() runs in every case, so the field
    // itself is always composed.
    if (titleText.isEmpty()) {
        Text("请输入标题", color = Placeholder, fontSize = 17.sp)
    }
    inner()
}

private fun onFocusChangeHandler(
    onFocused: () -> Unit,
    onUnfocused: () -> Unit,
    state: androidx.compose.runtime.MutableState<Boolean>,
    focusState: androidx.compose.ui.focus.FocusState,
) {
    // Example: with the flag false, a focused event calls onFocused once; a second focused event
    // finds the flag true and calls nothing.
    if (focusState.isFocused && !readFocusFlag(state)) {
        onFocused()
    } else if (!focusState.isFocused && readFocusFlag(state)) {
        onUnfocused()
    }
    // Written after the checks so that they compare against the previous focus, not the current
    // one.
    writeFocusFlag(state, focusState.isFocused)
}

private fun readFocusFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value

private fun writeFocusFlag(state: androidx.compose.runtime.MutableState<Boolean>, isFocused: Boolean) {
    state.value = isFocused
}

@Composable
private fun descriptionPlaceholderContent(
    descriptionText: String,
    inner: @Composable () -> Unit,
) {
    // TopStart keeps the hint at the top-left of the full-size box rather than centred.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (descriptionText.isEmpty()) {
            Text("请输入详情描述", color = Placeholder, fontSize = 15.sp)
        }
        inner()
    }
}
