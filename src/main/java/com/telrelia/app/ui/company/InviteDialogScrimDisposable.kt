/*
 * A disposal result whose dispose does nothing, so no cleanup runs.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.DisposableEffectResult

private class InviteDialogScrimDisposable : DisposableEffectResult {
    override fun dispose() {}
}
