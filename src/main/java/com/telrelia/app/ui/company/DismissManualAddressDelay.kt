/*
 * Waits 50 ms, then drops focus and hides the soft keyboard.
 */
package com.telrelia.app.ui.company

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal suspend fun dismissManualAddressDelay(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    delay(50)
    // force = true clears focus even if the focused node would keep it.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}
