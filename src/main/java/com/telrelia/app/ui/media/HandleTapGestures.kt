/*
 * Handles double taps on the crop view by rescaling the transform about the tap point, clamping
 * the result to the source bitmap and writing it to transformState.
 */
package com.telrelia.app.ui.media

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telrelia.app.media.AvatarImageCropper
import com.telrelia.app.media.CropTransform

suspend fun PointerInputScope.handleTapGestures(
  source: Bitmap,
  latestTransform: State<CropTransform?>,
  transformState: MutableState<CropTransform?>,
  ) {
  // Above 1.05 times minScale it resets to minScale, otherwise it goes to 2.5 times; e.g. minScale
  // 1, scale 1, tap x 200, offset 0 gives ratio 2.5 and offsetX 200 - 200 * 2.5 = -300.
  detectTapGestures(
    onDoubleTap = { tap ->
      val current = latestTransform.value ?: return@detectTapGestures
      // Toggle between the minimum scale and a zoomed-in scale centered on the tap.
      val targetScale = if (current.scale > current.minScale * 1.05f) current.minScale else (current.minScale * 2.5f).coerceAtMost(current.minScale * 6f)
      val ratio = targetScale / current.scale
      transformState.value = AvatarImageCropper.clampOffset(
        transform = current.copy(
          scale = targetScale,
          offsetX = tap.x - (tap.x - current.offsetX) * ratio,
          offsetY = tap.y - (tap.y - current.offsetY) * ratio,
          ),
        sourceW = source.width,
        sourceH = source.height,
        )
    },
    )
}
