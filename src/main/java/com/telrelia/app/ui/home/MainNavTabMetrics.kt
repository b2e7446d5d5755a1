/*
 * Holds a tab's left edge and width in pixels; left 100 and width 40 give center 120.
 */
package com.telrelia.app.ui.home

internal data class MainNavTabMetrics(
    val leftPx: Float = 0f,
    val widthPx: Float = 0f,
) {
    val centerPx: Float get() = leftPx + widthPx / 2f
}
