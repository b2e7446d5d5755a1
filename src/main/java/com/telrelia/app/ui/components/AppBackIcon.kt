/*
 * Draws a chevron-shaped back arrow on a fixed 10×18 dp canvas, and wraps it in a clickable box
 * that enlarges the touch target to at least 48 dp. The button sets its own accessibility label
 * and passes a null description to the icon, so the arrow is announced only once. Click feedback
 * has no ripple or other indication. Unless a colour is given, the tint comes from the surrounding
 * content colour.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 返回按钮的最小点击区域与左右内边距。
 */
private val BACK_HIT_HEIGHT: Dp = 48.dp
/**
 * This padding sits inside the 48 dp hit box, so the arrow sits near the start edge while the
 * touch area stays full size.
 */
private val BACK_LEADING: Dp = 12.dp
private val BACK_TRAILING: Dp = 2.dp

/** 自定义返回箭头线宽 */
private val BackIconStroke: Dp = 2.dp

/**
 * 统一返回箭头外观，供 [AppBackButton] 等返回键复用。
 */
@Composable
fun AppBackIcon(
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    contentDescription: String? = "返回",
    strokeWidth: Dp = BackIconStroke,
) {
    // Color.Unspecified is the marker for inheriting LocalContentColor from the enclosing content.
    val tint = if (color != Color.Unspecified) color else LocalContentColor.current
    Canvas(
        modifier = modifier
            .size(width = 10.dp, height = 18.dp)
            .then(
                if (contentDescription != null) {
                    // Semantics are attached only for a non-null description, so passing null
                    // keeps the canvas silent to accessibility services.
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            ),
    ) {
        val sw = strokeWidth.toPx()
        val path = Path()
        // The insets keep the round stroke caps inside the canvas. At density 2 with a 2 dp
        // stroke, sw is 4 px and the canvas is 20×36 px, so x0 is 1.4, x1 is 18.6, y0 is 2 and y1
        // is 34. The arrow then runs (18.6,2) → (2.2,18) → (18.6,34).
        val x0 = sw * 0.35f
        val x1 = size.width - x0
        val y0 = sw * 0.5f
        val y1 = size.height - y0
        path.moveTo(x1, y0)
        // The tip sits at the vertical centre, inset by just over half the stroke width from the
        // left edge.
        path.lineTo(sw * 0.55f, size.height / 2f)
        path.lineTo(x1, y1)
        drawPath(
            path = path,
            color = tint,
            style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * 带 48dp 最小点击区域的返回按钮。
 */
@Composable
fun AppBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    contentDescription: String? = "返回",
) {
    // Remembering the source keeps one instance across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .sizeIn(minWidth = BACK_HIT_HEIGHT, minHeight = BACK_HIT_HEIGHT)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // The button is always announced, falling back to the default label when the
                // caller passes null.
                this.contentDescription = contentDescription ?: "返回"
            }
            .padding(start = BACK_LEADING, end = BACK_TRAILING),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The icon gets a null description because the Box above already carries the label.
        AppBackIcon(color = color, contentDescription = null)
    }
}
