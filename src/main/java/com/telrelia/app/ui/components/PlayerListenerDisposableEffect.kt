/*
 * DisposableEffect result that removes the preview listener from the ExoPlayer on disposal, so no
 * listener stays registered after the effect leaves.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposableEffect(
    private val player: ExoPlayer,
    private val listener: PreviewPagerVideoListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
