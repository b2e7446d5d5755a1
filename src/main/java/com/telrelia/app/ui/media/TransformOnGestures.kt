/*
 * Runs one gesture's pinch-zoom and single-finger pan over a crop transform, reading the latest
 * transform once at first down and then updating a local copy per pointer event. Each change is
 * clamped by AvatarImageCropper.clampOffset against the source bitmap size and written to
 * transformState, so observers see every step. The loop ends once no pointer remains pressed.
 */
package com.telrelia.app.ui.media

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import com.telrelia.app.media.AvatarImageCropper
import com.telrelia.app.media.CropTransform

suspend fun AwaitPointerEventScope.transformOnGestures(
  source: Bitmap,
  latestTransform: State<CropTransform?>,
  transformState: MutableState<CropTransform?>,
  ) {
  awaitFirstDown(requireUnconsumed = false)
  // With no transform yet there is nothing to adjust, so the gesture is ignored; later events
  // build on this local copy rather than rereading state.
  var current = latestTransform.value ?: return
  var event = awaitPointerEvent(PointerEventPass.Main)
  while (true) {
    val pressed = event.changes.filter(PointerInputChange::pressed)
    if (pressed.size >= 2) {
      val zoomChange = event.calculateZoom()
      if (zoomChange != 1f) {
        // Zoom around the centroid of the pressed pointers so that point stays fixed on screen.
        val centroid = pressed.fold(Offset.Zero) { acc, change -> acc + change.position } / pressed.size.toFloat()
        val minScale = current.minScale
        // Scale stays between minScale and six times it; e.g. minScale 1, scale 5, zoom 1.5 gives
        // 7.5, clamped to 6, so ratio is 1.2.
        val nextScale = (current.scale * zoomChange).coerceIn(minScale, minScale * 6f)
        val scaleRatio = nextScale / current.scale
        // Example: centroid x 100, offset 40, ratio 2 gives 100 - 60 * 2 = -20.
        val nextOffsetX = centroid.x - (centroid.x - current.offsetX) * scaleRatio
        val nextOffsetY = centroid.y - (centroid.y - current.offsetY) * scaleRatio
        current = AvatarImageCropper.clampOffset(
          transform = current.copy(
            scale = nextScale,
            offsetX = nextOffsetX,
            offsetY = nextOffsetY,
            ),
          sourceW = source.width,
          sourceH = source.height,
          )
        transformState.value = current
      }
      // Pressed pointers are consumed even when zoom is unchanged, so other handlers treat the
      // multi-touch as taken.
      pressed.forEach(PointerInputChange::consume)
    } else if (pressed.size == 1) {
      val change = pressed.first()
      val pan = change.positionChange()
      if (pan != Offset.Zero) {
        current = AvatarImageCropper.clampOffset(
          transform = current.copy(
            offsetX = current.offsetX + pan.x,
            offsetY = current.offsetY + pan.y,
            ),
          sourceW = source.width,
          sourceH = source.height,
          )
        transformState.value = current
        change.consume()
      }
    }
    // Checked after handling, so the release event itself is processed before the gesture ends.
    if (event.changes.none(PointerInputChange::pressed)) return
    event = awaitPointerEvent(PointerEventPass.Main)
  }
}
