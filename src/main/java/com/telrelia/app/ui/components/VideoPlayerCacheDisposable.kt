/*
 * A disposal result that releases every player held by the given preview cache when its effect is
 * disposed.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class VideoPlayerCacheDisposable(
    private val videoPlayerCache: PreviewVideoPlayerCache,
) : DisposableEffectResult {
    override fun dispose() {
        videoPlayerCache.releaseAll()
    }
}
