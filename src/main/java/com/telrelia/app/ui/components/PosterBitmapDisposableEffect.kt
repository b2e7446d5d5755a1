/*
 * Frees a poster bitmap held in Compose state when its effect leaves composition.
 */
package com.telrelia.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PosterBitmapDisposableEffect(
    private val posterBitmapDelegate: MutableState<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        posterBitmapDelegate.value?.recycle()
        // Clearing the state stops later reads from touching the recycled bitmap.
        posterBitmapDelegate.value = null
    }
}
