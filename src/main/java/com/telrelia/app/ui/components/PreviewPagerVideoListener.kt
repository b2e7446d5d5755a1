/*
 * Player listener that hides the PlayerView controller each time playback starts; the view comes
 * from Compose state, so it may be null or swapped out.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
internal class PreviewPagerVideoListener(
    private val playerViewDelegate: MutableState<PlayerView?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) playerViewDelegate.value?.hideController()
    }
}
