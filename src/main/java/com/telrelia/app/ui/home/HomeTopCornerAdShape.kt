/*
 * Builds a Compose outline clockwise from the top-left corner: top edge, right edge, part of the
 * bottom, a rounded corner, then a slant back to the origin. Size is rounded to whole pixels, and
 * a plain polygon is used when the radius, slant run or height is under half a pixel.
 */
package com.telrelia.app.ui.home

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * 顶栏广告外形：
 * - 顶边与右边为完整直线；
 * - 底边自右侧起只占宽度的一部分，左端以圆弧过渡到斜边；
 * - 斜边由底边左端连回左上角。
 *
 * @param bottomWidthFraction 底边宽度占总宽度的比例（限制在 0.5～1）
 * @param bottomLeftRadius 底边与斜边连接处的圆角半径
 */
internal class HomeTopCornerAdShape(
    private val bottomWidthFraction: Float = 0.74f,
    private val bottomLeftRadius: Dp = 10.dp,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val w = size.width.roundToInt().toFloat()
        val h = size.height.roundToInt().toFloat()
        val frac = bottomWidthFraction.coerceIn(0.5f, 1f)
        val bottomLeftX = w * frac
        // With w 200 and frac 0.74, bottomLeftX is 148, which is the bottom edge's length, and
        // bottomRightX is 52, the x where the slant meets the bottom.
        val bottomRightX = w - bottomLeftX
        val requestedRadiusPx = with(density) { bottomLeftRadius.toPx() }
        // 圆角半径不超过底边宽度与高度中较小者的 45%
        val r = requestedRadiusPx.coerceIn(0f, minOf(bottomLeftX, h) * 0.45f)
        if (r <= 0.5f || bottomRightX <= 0.5f || h <= 0.5f) {
            val degenerate = Path().apply {
                moveTo(0f, 0f)
                lineTo(w, 0f)
                lineTo(w, h)
                lineTo(bottomRightX, h)
                lineTo(0f, 0f)
                close()
            }
            return Outline.Generic(degenerate)
        }

        val L = hypot(bottomRightX, h)
        val dirX = bottomRightX / L
        val dirY = h / L
        // 圆弧与底边、斜边相切：切点到拐角的距离为 r / tan(θ/2)，θ 为拐角内角
        val theta = acos((-dirX).coerceIn(-1f, 1f))
        val tTangent = r / tan(theta / 2f)
        val maxT = min(bottomLeftX, L) * 0.4f
        // The tangent distance is capped at 40% of the shorter of the bottom length and the slant
        // length, which keeps the arc within both edges.
        val tU = tTangent.coerceAtMost(maxT)

        val bTangentX = bottomRightX + tU
        val bTangentY = h

        val p = Path()
        p.moveTo(0f, 0f)
        p.lineTo(w, 0f)
        p.lineTo(w, h)
        p.lineTo(bTangentX, bTangentY)
        val cx = bTangentX
        val cy = h - r
        // The centre sits r above the bottom tangent point, so the arc leaves the bottom edge
        // tangentially.
        val oval = Rect(cx - r, cy - r, cx + r, r + cy)
        val vUx = bTangentX - cx
        val vUy = h - cy
        val vDx = bottomRightX - dirX * tU - cx
        val vDy = h - tU * dirY - cy
        val startDeg = atan2(vUy, vUx)
        // The sweep is the difference between the atan2 angles of the two end points, both
        // measured from the centre.
        val rawDiff = atan2(vDy, vDx) - startDeg
        val sweepDeg = Math.toDegrees(rawDiff.toDouble()).toFloat()
        p.arcTo(
            rect = oval,
            startAngleDegrees = Math.toDegrees(startDeg.toDouble()).toFloat(),
            sweepAngleDegrees = sweepDeg,
            forceMoveTo = false,
        )
        p.lineTo(0f, 0f)
        p.close()
        return Outline.Generic(p)
    }
}
