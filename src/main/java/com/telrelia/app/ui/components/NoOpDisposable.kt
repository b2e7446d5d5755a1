/*
 * A disposal result whose dispose does nothing, for effects that need no cleanup.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
