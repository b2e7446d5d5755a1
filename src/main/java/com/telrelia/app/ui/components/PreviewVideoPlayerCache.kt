/*
 * Keeps one ExoPlayer per URL so repeat preview requests reuse the same prepared player.
 * releaseAll releases every player and forgets them all.
 */
package com.telrelia.app.ui.components

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.telrelia.app.media.VideoPlaybackCache

internal class PreviewVideoPlayerCache(private val context: Context) {
    private val players = LinkedHashMap<String, ExoPlayer>()

    fun getOrCreate(url: String): ExoPlayer {
        return players.getOrPut(url) {
            VideoPlaybackCache.createPlayer(context).apply {
                // A blank URL still gets a cached player, but with no media item and not prepared.
                if (url.isNotBlank()) {
                    setMediaItem(MediaItem.fromUri(url))
                    prepare()
                }
            }
        }
    }

    fun releaseAll() {
        players.values.forEach { it.release() }
        players.clear()
    }
}
