/*
 * Moves the row offset instantly by each drag delta, clamped to [-deleteWidthPx, 0]: width 160,
 * offset -150 dragged -30 stops at -160.
 */
package com.telrelia.app.ui.address

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    deleteWidthPx: Float,
) {
    offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-deleteWidthPx, 0f))
}
