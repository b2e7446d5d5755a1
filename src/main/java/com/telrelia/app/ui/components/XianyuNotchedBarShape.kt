/*
 * Builds the outline of a bar whose top edge is flat at height by, except for a curved bump that
 * rises above it at the horizontal centre, and fills everything below down to the bottom. The
 * offsets in DockNotchParams are converted from dp to pixels on every call.
 */
package com.telrelia.app.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class XianyuNotchedBarShape(
    private val params: DockNotchParams,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        val by = with(density) { params.by.toPx() }
        val radius = with(density) { params.radius.toPx() }
        val lx = with(density) { params.lx.toPx() }
        val ly = with(density) { params.ly.toPx() }
        val bx = with(density) { params.bx.toPx() }

        // The arc spans notchCx to notchCx + radius, which centres it; for example, w=400 and
        // radius=60 give an arc from 170 to 230, centred on 200.
        val notchCx = (w - radius) / 2f
        val leftEdge = notchCx - lx
        val p = Path().apply {
            moveTo(0f, by)
            lineTo(leftEdge, by)
            quadraticTo(leftEdge + bx, by, leftEdge + lx, by - ly)
            // The control point sits at y=0, so the crown peaks at (by - ly) / 2, halfway between
            // the top of the bounds and the curve's ends.
            quadraticTo(leftEdge + lx + (radius / 2f), by - by, leftEdge + lx + radius, by - ly)
            // This curve mirrors the rising one and lands back on the baseline at leftEdge + 2·lx
            // + radius.
            quadraticTo(leftEdge + lx + radius + lx - bx, by, leftEdge + lx + radius + lx, by)
            lineTo(w, by)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        return Outline.Generic(p)
    }
}
