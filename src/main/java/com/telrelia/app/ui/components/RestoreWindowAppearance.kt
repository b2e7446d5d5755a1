/*
 * On disposal, puts each recorded window back to its saved status-bar color, navigation-bar color
 * and status-bar icon lightness. The map is read only inside dispose.
 */
package com.telrelia.app.ui.components

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowCompat

private class RestoreWindowAppearance(
    private val previous: Map<Window, WindowState>,
    private val view: View,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        previous.forEach { (window, state) ->
            val controller = WindowCompat.getInsetsController(window, view)
            window.statusBarColor = state.statusBarColor
            window.navigationBarColor = state.navigationBarColor
            controller.isAppearanceLightStatusBars = state.lightStatusBars
        }
    }
}
