/*
 * Restarts the transform gesture handler for every gesture via awaitEachGesture, passing the same
 * bitmap and state holders, so each touch sequence reads the latest transform afresh.
 */
package com.telrelia.app.ui.media

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telrelia.app.media.CropTransform

suspend fun PointerInputScope.handleTransformGestures(
  source: Bitmap,
  latestTransform: State<CropTransform?>,
  transformState: MutableState<CropTransform?>,
  ) {
  awaitEachGesture {
    transformOnGestures(
      source = source,
      latestTransform = latestTransform,
      transformState = transformState,
      )
  }
}
