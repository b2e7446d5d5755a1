/*
 * Sizes the company profile layout from how complete its text is, working in rpx where 750 units
 * span the screen width. computeInfoScore's 0–5 points become a 240–290 rpx media strip that is
 * converted to dp, and rememberInfoPanelNeedsToggle checks whether the estimated info content
 * overflows a given height. Results are remembered per input and screen width.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

internal fun computeInfoScore(
    descText: String,
    supplyText: String,
    purchaseText: String,
    addressText: String,
): Int {
    val d = descText.length
    // Items are separated by 、, so "A、B" counts 2 and earns a point; blank text counts 0.
    val s = supplyText.split("、").count { it.isNotBlank() }
    val p = purchaseText.split("、").count { it.isNotBlank() }
    // The placeholder text counts as no address.
    val hasAddress = addressText.isNotBlank() && addressText != "地址未填写"
    var score = 0
    if (d > 40) score++
    if (d > 120) score++
    if (s > 1) score++
    if (p > 1) score++
    if (hasAddress) score++
    return score
}

@Composable
internal fun rememberRpxToDp(rpx: Int): Float {
    val configuration = LocalConfiguration.current
    // For 118 rpx on a 375 dp screen: 118 × 375 / 750 = 59 dp.
    return remember(rpx, configuration.screenWidthDp) {
        (rpx * configuration.screenWidthDp / 750f).dp
    }.value
}

@Composable
internal fun rememberMediaStripHeight(
    descText: String,
    supplyText: String,
    purchaseText: String,
    addressText: String,
): Float {
    val infoScore = computeInfoScore(descText, supplyText, purchaseText, addressText)
    val minHeight = 240
    val maxHeight = 320
    // Score 3 gives 240 + 30 = 270 rpx.
    val heightRpx = (minHeight + infoScore * 10).coerceIn(minHeight, maxHeight)
    return rememberRpxToDp(heightRpx)
}

@Composable
internal fun rememberLabelWidthRpx(): Float = rememberRpxToDp(118)

@Composable
internal fun rememberInfoPanelNeedsToggle(descText: String, height: Dp): Boolean {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val widthPx = configuration.screenWidthDp * density.density
    val heightPx = with(density) { height.toPx() }
    return remember(descText, widthPx, heightPx) {
        // Converts rpx (750 units = screen width) to pixels
        fun upx(rpx: Int): Float = rpx * widthPx / 750f
        val charsPerLine = 22
        // A 45-character description is estimated at ceil(45 / 22) = 3 lines.
        val estDescLines = if (descText.isBlank()) 0 else kotlin.math.max(ceil(descText.length.toDouble() / charsPerLine).toInt(), 1)
        val descLineHeight = upx(40)
        val estimated = upx(96) + upx(86) + upx(86) + estDescLines * descLineHeight
        // The extra pixel absorbs rounding, so content that just fits shows no toggle.
        estimated > heightPx + 1f
    }
}
