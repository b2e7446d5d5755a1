/*
 * Immutable snapshot of the scale limits, the pan offsets and a crop frame given by one size.
 */
package com.telrelia.app.media

data class CropTransform(
    val scale: Float,
    val minScale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val cropLeft: Float,
    val cropTop: Float,
    val cropSize: Float,
)
