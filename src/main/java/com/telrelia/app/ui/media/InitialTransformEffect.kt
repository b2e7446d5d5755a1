/*
 * Seeds the shared transform state from a base transform once, leaving any existing value
 * untouched.
 */
package com.telrelia.app.ui.media

import androidx.compose.runtime.MutableState
import com.telrelia.app.media.CropTransform

fun initialTransformEffect(
  baseTransform: CropTransform?,
  transformState: MutableState<CropTransform?>,
  ) {
  if (transformState.value == null) {
    baseTransform?.let { transformState.value = it }
  }
}
