/*
 * Draws a row of equal-width tab titles with a sliding indicator bar, both driven by a Compose
 * PagerState as the user swipes. The current page plus its offset fraction gives a continuous page
 * position. Each title blends its color and weight from that position. The bar stretches from the
 * current tab toward the neighbour being dragged to.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 左右滑动联动 Tab 栏
 *
 * 通过 [pagerState] 实现文字颜色渐变与指示条平滑跟随。
 *
 * @param pagerState 页面 PagerState
 * @param tabs 选项卡标题列表
 * @param onTabClick 点击选项卡时回调
 */
@Composable
fun SwipeTabBar(
    pagerState: PagerState,
    tabs: List<String>,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    selectedColor: Color = Color(0xFF42B983),
    unselectedColor: Color = Color(0xFF4A4F58),
    indicatorWidth: Dp = 24.dp,
    indicatorHeight: Dp = 2.dp,
    spacing: Dp = 4.dp,
    tabTopPadding: Dp = 4.dp,
    tabBottomPadding: Dp = 4.dp,
    fontSize: TextUnit = 16.sp
) {
    // Returning early on an empty list also keeps the tab width division from dividing by zero.
    if (tabs.isEmpty()) return
    val density = LocalDensity.current
    val tabCount = tabs.size
    val offsetFraction = pagerState.currentPageOffsetFraction
    // Gives a continuous page position, for example 1.3 when page 1 is dragged 30% toward page 2.
    // These state reads make every drag frame recompose the bar.
    val pageFraction = pagerState.currentPage + offsetFraction

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The width is split evenly, matching the weight(1f) columns, so a 360 px bar with 3 tabs
        // gives 120 px per tab.
        val tabWidthPx = with(density) { (maxWidth / tabCount).toPx() }
        val indicatorWidthPx = with(density) { indicatorWidth.toPx() }
        // Centres the resting indicator under the current tab; with a 120 px tab and a 24 px bar
        // on page 0 this is (120 - 24) / 2 = 48.
        val baseOffsetPx = pagerState.currentPage * tabWidthPx + (tabWidthPx - indicatorWidthPx) / 2f
        // A forward drag keeps the start fixed and widens to the right; a backward drag has a
        // negative shift, so the start moves left and the width grows by the same amount. With
        // fraction 0.5 on page 0, the bar spans 48 to 132 px. With -0.5 on page 1, the start is
        // 168 - 60 = 108 and the width is 84.
        val (indicatorStartPx, indicatorWidthPxAnimated) = when {
            offsetFraction >= 0 -> Pair(baseOffsetPx, indicatorWidthPx + tabWidthPx * offsetFraction)
            else -> {
                val shift = tabWidthPx * offsetFraction
                Pair(baseOffsetPx + shift, indicatorWidthPx - shift)
            }
        }

        // Overlays the indicator on the title row, anchored to its bottom-left corner.
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // A tab's weight falls off linearly with its distance from the page position,
                // clamped to 0..1; at 0.3, tabs 0, 1 and 2 get 0.7, 0.3 and 0.
                tabs.forEachIndexed { index, title ->
                    val selectionFraction = (1f - abs(index - pageFraction)).coerceIn(0f, 1f)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onTabClick(index) }
                            .padding(top = tabTopPadding, bottom = tabBottomPadding),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = title,
                            color = lerp(unselectedColor, selectedColor, selectionFraction),
                            fontSize = fontSize,
                            fontWeight = if (selectionFraction > 0.5f) {
                                androidx.compose.ui.text.font.FontWeight.SemiBold
                            } else {
                                androidx.compose.ui.text.font.FontWeight.Normal
                            }
                        )
                        // This reserves blank space under each title for the overlaid indicator
                        // and a gap of spacing above it, so the bar never covers the text.
                        Spacer(modifier = Modifier.height(spacing + indicatorHeight))
                    }
                }
            }

            // 可动态宽度的指示条（随滑动在选项卡间平滑变化）
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(bottom = tabBottomPadding)
                    .offset { IntOffset(indicatorStartPx.roundToInt(), 0) }
                    .width(with(density) { indicatorWidthPxAnimated.toDp() }.coerceAtLeast(indicatorHeight))
                    .height(indicatorHeight)
                    .background(
                        color = selectedColor,
                        shape = RoundedCornerShape(1.dp)
                    )
            )
        }
    }
}
