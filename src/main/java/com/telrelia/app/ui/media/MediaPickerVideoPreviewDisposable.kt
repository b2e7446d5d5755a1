/*
 * Releases the held ExoPlayer when the owning DisposableEffect is disposed, which frees its
 * resources.
 */
package com.telrelia.app.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class MediaPickerVideoPreviewDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
