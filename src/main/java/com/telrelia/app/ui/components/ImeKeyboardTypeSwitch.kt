/*
 * Modifier that calls FormImeKeyboardTypeSwitch to change the input-method layout only on a
 * transition into focus. The previous focus state is remembered across recompositions, so repeated
 * focus events while the field is already focused do not trigger the switch again.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardType

/**
 * 获得焦点时按 [KeyboardType] 切换输入法布局。
 * 逻辑实现在 [FormImeKeyboardTypeSwitch]；此处仅绑定到 [androidx.compose.ui.Modifier] 焦点事件。
 */
fun Modifier.switchImeKeyboardType(keyboardType: KeyboardType): Modifier = composed {
    val view = LocalView.current
    val keyboardManager = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val preFocused = remember { mutableStateOf(false) }
    // Keyed on its inputs, so a changed keyboard type, view, keyboard controller or scope gives a
    // fresh callback rather than a stale capture.
    val onFocusChange: (FocusState) -> Unit = remember(keyboardType, view, keyboardManager, scope) {
        { focusState ->
            if (focusState.isFocused && !preFocused.value) {
                FormImeKeyboardTypeSwitch.onFocused(keyboardType, view, keyboardManager, scope)
            }
            preFocused.value = focusState.isFocused
        }
    }
    onFocusChanged(onFocusChange)
}
