/*
 * Adds GIF support to Coil. The factory checks the header bytes, and only on a match does it build
 * a decoder that turns the source into a GifDrawable.
 */
package com.telrelia.app.media

import coil.ImageLoader
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.decode.ImageSource
import coil.fetch.SourceResult
import coil.request.Options

import kotlinx.coroutines.runInterruptible

/**
 * 将 GIF 解码为 [pl.droidsonroids.gif.GifDrawable] 的 Coil 解码器。
 */
class GifDrawableDecoder(
    private val source: ImageSource,
    private val cacheKey: String?,
) : Decoder {
    /**
     * Blocking decoding runs inside runInterruptible so that cancelling the coroutine interrupts
     * it.
     */
    override suspend fun decode(): DecodeResult = runInterruptible {
        DecodeResult(loadGifDrawable(source, cacheKey), isSampled = false)
    }

    class Factory : Decoder.Factory {
        override fun create(result: SourceResult, options: Options, imageLoader: ImageLoader): Decoder? {
            // Returning null lets Coil try its next decoder for data that is not a GIF.
            if (!result.source.source().isGif()) return null
            return GifDrawableDecoder(result.source, options.diskCacheKey)
        }
    }
}
