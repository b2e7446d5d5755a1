/*
 * Draws a looping loading indicator: a row of rounded bars that each stretch and shrink
 * vertically. One shared infinite transition drives one scale value per bar. Height ratio, color
 * and duration are read by the same index from three private lists, so those lists must stay the
 * same length.
 */
package com.telrelia.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HomeLoadingBars(
    modifier: Modifier = Modifier,
    maxHeight: Dp = 34.dp,
    barWidth: Dp = 7.dp,
    spacing: Dp = 6.dp,
) {
    // One transition for all bars keeps their animations under a single clock that is remembered
    // across recompositions.
    val transition = rememberInfiniteTransition(label = "home_loading_bars")
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each bar starts index * 90 ms late (0, 90, 180, 270). Together with its own duration,
        // this keeps the bars out of step. Even-indexed bars use FastOutSlowIn easing and
        // odd-indexed bars use LinearOutSlowIn.
        LoadingBarHeightRatios.forEachIndexed { index, ratio ->
            val animation = infiniteRepeatable<Float>(
                animation = tween(
                    durationMillis = LoadingBarDurations[index],
                    easing = if (index % 2 == 0) FastOutSlowInEasing else LinearOutSlowInEasing,
                ),
                repeatMode = RepeatMode.Reverse,
                initialStartOffset = StartOffset(index * 90),
            )
            // In Reverse mode the scale swings from 0.28 to 1 and back, so the first bar's drawn
            // height runs from about 6.85.dp to 24.48.dp (34.dp * 0.72).
            val scale by transition.animateFloat(
                initialValue = 0.28f,
                targetValue = 1f,
                animationSpec = animation,
                label = "home_loading_bar_$index",
            )
            Box(
                modifier = Modifier
                    .width(barWidth)
                    .height(maxHeight * ratio)
                    .graphicsLayer {
                        // The scale is applied in the graphics layer, so layout size never
                        // changes. The centered origin shrinks each bar toward the row's middle.
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                        scaleY = scale
                    }
                    .clip(RoundedCornerShape(3.dp))
                    .background(LoadingBarColors[index]),
            )
        }
    }
}

/**
 * The size of this list sets how many bars are drawn.
 */
private val LoadingBarHeightRatios = listOf(0.72f, 0.58f, 0.46f, 0.32f)

private val LoadingBarColors = listOf(
    Color(0xFF9FD4B3),
    Color(0xFFB5DFC4),
    Color(0xFFCAEAD5),
    Color(0xFFDEF3E6),
)

/**
 * Length in milliseconds of one half-cycle of each bar.
 */
private val LoadingBarDurations = listOf(420, 480, 540, 600)
