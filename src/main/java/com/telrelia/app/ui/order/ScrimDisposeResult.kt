/*
 * Provides a dispose result whose cleanup does nothing when the effect leaves.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.DisposableEffectResult

private class ScrimDisposeResult : DisposableEffectResult {
    override fun dispose() = Unit
}
