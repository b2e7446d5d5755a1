/*
 * Turns a crop transform into a square bitmap: the transform maps to a source-space rectangle
 * whose origin and size drive cropSquare.
 */
package com.telrelia.app.ui.media

import android.graphics.Bitmap
import com.telrelia.app.media.AvatarImageCropper
import com.telrelia.app.media.CropTransform

fun croppedBitmap(
  current: CropTransform,
  source: Bitmap,
  ): Bitmap {
  val rect = AvatarImageCropper.cropRectOnImage(
    transform = current,
    sourceW = source.width,
    sourceH = source.height,
    )
  return AvatarImageCropper.cropSquare(
    source = source,
    sx = rect.sx,
    sy = rect.sy,
    sizePx = rect.size,
    )
}
