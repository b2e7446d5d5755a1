/*
 * DisposableEffect result whose disposal does nothing, for effects without cleanup.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposableEffect : DisposableEffectResult {
    override fun dispose() { /* no-op */ }
}
