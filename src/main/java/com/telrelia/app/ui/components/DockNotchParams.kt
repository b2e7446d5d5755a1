package com.telrelia.app.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Dock 凸起 / 凹槽轮廓的几何参数（均为 Dp）。
 */
internal data class DockNotchParams(
    val radius: Dp,
    val lx: Dp,
    val ly: Dp,
    val bx: Dp,
    val by: Dp,
) {
    /** 拱起高度，与 [by] 相同。 */
    val rise: Dp get() = by

    /** = 2·lx + radius。 */
    val bumpWidth: Dp get() = lx * 2 + radius
}
