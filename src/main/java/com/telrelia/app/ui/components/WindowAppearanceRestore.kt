/*
 * Undoes a screen's system-bar styling when its effect is disposed, restoring the status and
 * navigation bar colours and the light-status-bar flag captured beforehand.
 */
package com.telrelia.app.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowInsetsControllerCompat

private class WindowAppearanceRestore(
    private val disposableScope: DisposableEffectScope,
    private val controller: WindowInsetsControllerCompat,
    private val previousLightStatusBars: Boolean,
    private val window: Window,
    private val previousStatusBarColor: Int,
    private val previousNavigationBarColor: Int,
) : DisposableEffectResult {
    /**
     * The captured values must be read before the screen changes the window, or disposal restores
     * the altered state.
     */
    override fun dispose() {
        window.statusBarColor = previousStatusBarColor
        window.navigationBarColor = previousNavigationBarColor
        controller.isAppearanceLightStatusBars = previousLightStatusBars
    }
}
