/*
 * Ends a swipe by choosing open or closed from the current offset and animating the row to that
 * position.
 */
package com.telrelia.app.ui.address

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Settles the row open when dragged past half the delete width, otherwise closes it. */
internal suspend fun animateSwipeReveal(
    offsetX: Animatable<Float, AnimationVector1D>,
    deleteWidthPx: Float,
    onRevealChanged: (Boolean) -> Unit,
) {
    // With deleteWidthPx 160 the threshold is -80, so -90 opens and -70 closes; the callback fires
    // before the animation begins.
    val shouldReveal = offsetX.value <= -deleteWidthPx / 2f
    onRevealChanged(shouldReveal)
    offsetX.animateTo(
        targetValue = if (shouldReveal) -deleteWidthPx else 0f,
        animationSpec = tween(durationMillis = 180),
    )
}
