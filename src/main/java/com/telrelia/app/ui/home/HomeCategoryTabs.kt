/*
 * Lays out the home header: three top-level section tabs with a sliding green underline, a
 * category strip that shows only on the home section, and Dp helpers that work out header offsets
 * from the same constants the tabs use. HomeMainSectionTabs measures each tab after layout into
 * remembered state. It then draws the underline between tab centers, driven by an animated float
 * copy of the selected index. Callers can receive the root bounds of the whole tab row and of the
 * second tab. The height helpers add up the tab block's fixed parts so other layout can line up
 * with it. HomeCategoryTabs turns a category id into a strip index, with 「全部」 always at slot 0.
 */
package com.telrelia.app.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.IndexCategory
import com.telrelia.app.ui.components.HorizontalCategoryTabStrip
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

private val CategoryTabGreen = Color(0xFF11B658)
private val MainNavInactive = Color.Black
private val TabPaddingTop = 0.dp
private val TabPaddingBottom = 4.dp
/**
 * This is the underline's thickness, and also the smallest width the underline is allowed to
 * shrink to.
 */
private val TabBarHeight = 3.dp
private val MainNavTextSize = 21.sp
private val MainNavSelectedTextSize = 23.sp
private val MainNavTextLineHeight = 26.sp
private val MainNavSelectedTextLineHeight = 28.sp
/**
 * The text sits in a box of this fixed height, so switching a tab between the 21sp and 23sp sizes
 * does not change the row's height.
 */
private val MainNavTextLineBoxHeight = 28.dp
private val MainNavTabBarWidth = 20.dp
private val MainNavTabBarMarginTop = 5.dp
private val MainNavTabPaddingH = 10.dp
private const val MainNavTabAnimMs = 160

/**
 * Turning off font padding keeps each glyph box equal to the set line height on Android, so the
 * fixed text box adds no extra top or bottom space.
 */
private val MainNavTabTextStyle = TextStyle(
    fontSize = MainNavTextSize,
    lineHeight = MainNavTextLineHeight,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * This amount is taken off the status bar inset, and the result is clamped at 0, before the tab
 * block's top padding is added.
 */
val HomeMainNavStatusBarReduce = 6.dp

val HomeMainNavTabsTopPadding = 18.dp
val HomeMainNavTabsBottomPadding = 2.dp

/** 顶栏角标广告卡片：与搜索框上边距离（≈8dp，与 [HomeMainNavTabsBottomPadding] 独立） */
val HomeTopCornerAdBottomGapAboveSearch = 8.dp
/**
 * The corner-ad height adds this padding and subtracts the 8dp gap. With the default bottom
 * padding, the block height is 18+28+5+3+4+2 = 60dp. For a 30dp status bar, the ad height is
 * 24+60+4-8 = 80dp, and the tab text bottom sits at 24+18+28 = 70dp.
 */
val HomeSearchEntryTopPadding = 4.dp

/** 主导航标签区块的总高度 */
fun homeMainNavTabsBlockHeight(
    tabsBottomPadding: Dp = HomeMainNavTabsBottomPadding,
): Dp =
    HomeMainNavTabsTopPadding +
        MainNavTextLineBoxHeight +
        MainNavTabBarMarginTop +
        TabBarHeight +
        TabPaddingBottom +
        tabsBottomPadding

/** 相对 header 顶部的主导航标签文字底边位置 */
fun homeMainNavTabTextBottomFromHeaderTop(statusBarTop: Dp): Dp =
    maxOf(0.dp, statusBarTop - HomeMainNavStatusBarReduce) +
        HomeMainNavTabsTopPadding +
        MainNavTextLineBoxHeight

/** 顶栏角标广告相对 header 顶部的高度，不小于 0 */
fun homeTopCornerAdHeightFromHeaderTop(
    statusBarTop: Dp,
    tabsBottomPadding: Dp = HomeMainNavTabsBottomPadding,
): Dp =
    (
        maxOf(0.dp, statusBarTop - HomeMainNavStatusBarReduce) +
            homeMainNavTabsBlockHeight(tabsBottomPadding) +
            HomeSearchEntryTopPadding -
            HomeTopCornerAdBottomGapAboveSearch
        )
        .coerceAtLeast(0.dp)

/**
 * Each tab calls its own action only when it is not the current one. The underline is drawn as an
 * overlay in the outer Box, not inside each tab.
 */
@Composable
fun HomeMainSectionTabs(
    section: MainSection,
    onHome: () -> Unit,
    onCompany: () -> Unit,
    onQuote: () -> Unit,
    modifier: Modifier = Modifier,
    onTabsBounds: ((Rect) -> Unit)? = null,
    onCompanyTabBounds: ((Rect) -> Unit)? = null,
) {
    val density = LocalDensity.current
    val tabs = listOf("首页", "企业", "行情")
    val tabActions = listOf(onHome, onCompany, onQuote)
    // These are the measured left edge and width of each tab in pixels, kept across
    // recompositions. The underline is drawn only once every entry reports a positive width.
    val tabMetrics = remember {
        mutableStateOf(List(tabs.size) { MainNavTabMetrics() })
    }
    // Any section that is neither home nor company maps to the third tab, 「行情」.
    val tabIndex = when {
        isHomeTab(section) -> 0
        section == MainSection.Company -> 1
        else -> 2
    }
    // Changing sections animates this value through fractions over 160ms. For example, going from
    // 0 to 2 passes through 0.5 and 1.5, so the underline sweeps across the middle tab.
    val indicatorPosition by animateFloatAsState(
        targetValue = tabIndex.toFloat(),
        animationSpec = tween(durationMillis = MainNavTabAnimMs),
        label = "home_main_nav_offset",
    )
    val tabBarWidthPx = with(density) { MainNavTabBarWidth.toPx() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords -> onTabsBounds?.invoke(coords.boundsInRoot()) },
    ) {
        // Tab positions are measured inside this padded Row. For that reason the underline repeats
        // the same 12dp start padding so it uses the same origin.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start),
            verticalAlignment = Alignment.Bottom,
        ) {
            tabs.forEachIndexed { index, title ->
                Column(
                    modifier = Modifier
                        .onGloballyPositioned { coords ->
                            val left = coords.positionInParent().x
                            val width = coords.size.width.toFloat()
                            val prev = tabMetrics.value[index]
                            // State is written only when a value really changes. Writing it on
                            // every layout pass would trigger another recomposition each time.
                            if (prev.leftPx != left || prev.widthPx != width) {
                                // A new list is assigned so the state sees a different value.
                                // Changing the old list in place would not notify readers.
                                tabMetrics.value = tabMetrics.value.toMutableList().also {
                                    it[index] = MainNavTabMetrics(left, width)
                                }
                            }
                            // Index 1 is the 「企业」 tab. Only its root bounds are passed to the
                            // optional callback.
                            if (index == 1) {
                                onCompanyTabBounds?.invoke(coords.boundsInRoot())
                            }
                        }
                        .clickable(enabled = index != tabIndex, onClick = tabActions[index])
                        .padding(
                            start = MainNavTabPaddingH,
                            top = TabPaddingTop,
                            end = MainNavTabPaddingH,
                            bottom = TabPaddingBottom,
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Centering inside the fixed box keeps selected and unselected titles on the
                    // same baseline area, even though their sizes differ.
                    Box(
                        modifier = Modifier.height(MainNavTextLineBoxHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The selected tab is green, SemiBold and 23sp on a 28sp line. The others
                        // are black, Bold and 21sp on a 26sp line.
                        Text(
                            text = title,
                            maxLines = 1,
                            style = MainNavTabTextStyle.copy(
                                color = if (index == tabIndex) CategoryTabGreen else MainNavInactive,
                                fontSize = if (index == tabIndex) MainNavSelectedTextSize else MainNavTextSize,
                                fontWeight = if (index == tabIndex) FontWeight.SemiBold else FontWeight.Bold,
                                lineHeight = if (index == tabIndex) {
                                    MainNavSelectedTextLineHeight
                                } else {
                                    MainNavTextLineHeight
                                },
                            ),
                        )
                    }
                    // This leaves room under the text for the margin plus the bar. The underline
                    // is drawn over this space from the outer Box.
                    Spacer(modifier = Modifier.height(MainNavTabBarMarginTop + TabBarHeight))
                }
            }
        }
        if (tabMetrics.value.all { it.widthPx > 0f }) {
            val pos = indicatorPosition
            // The tabs on either side of the animated position are found here. For pos 0.4,
            // leftIndex is 0, rightIndex is 1 and fraction is 0.4. When pos is a whole number,
            // both indices are the same.
            val leftIndex = floor(pos).toInt().coerceIn(0, tabs.lastIndex)
            val rightIndex = ceil(pos).toInt().coerceIn(0, tabs.lastIndex)
            val fraction = pos - leftIndex
            val leftCenter = tabMetrics.value[leftIndex].centerPx
            val rightCenter = tabMetrics.value[rightIndex].centerPx
            val indicatorLeftPx: Float
            val indicatorWidthPx: Float
            // When the animation has settled, a 20dp bar is centered under the tab.
            if (leftIndex == rightIndex) {
                indicatorLeftPx = leftCenter - tabBarWidthPx / 2f
                indicatorWidthPx = tabBarWidthPx
            } else {
                // During a transition, the left edge stays at the lower-index tab's bar. The width
                // grows from one bar toward a span covering both bars. Example: with centers at
                // 50px and 150px and a 40px bar, from = 30 and to = 170. The width is 40 + (140 -
                // 40) × 0.4 = 80px.
                val from = leftCenter - tabBarWidthPx / 2f
                val to = rightCenter + tabBarWidthPx / 2f
                indicatorLeftPx = from
                indicatorWidthPx = tabBarWidthPx + ((to - from) - tabBarWidthPx) * fraction
            }
            // The width is converted back to Dp and never allowed below the bar's thickness.
            val indicatorWidth = with(density) { indicatorWidthPx.toDp() }
                .coerceAtLeast(TabBarHeight)
            // The bar is aligned bottom-start, using the same start and bottom padding as the
            // tabs, so it lands in the space each tab reserved. The offset lambda is read during
            // placement, so the animated left edge moves the bar without re-measuring it.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 12.dp, bottom = TabPaddingBottom)
                    .offset { IntOffset(indicatorLeftPx.roundToInt(), 0) }
                    .width(indicatorWidth)
                    .height(TabBarHeight)
                    .background(CategoryTabGreen, RoundedCornerShape(1.5.dp)),
            )
        }
    }
}

/** 仅在首页显示的分类标签栏，首项为「全部」 */
@Composable
fun HomeCategoryTabs(
    section: MainSection,
    selectedCategoryId: Int?,
    categories: List<IndexCategory>,
    onSelectAll: () -> Unit,
    onCategory: (Int) -> Unit,
    isEnabled: Boolean = false,
    onBoundsChanged: ((Rect) -> Unit)? = null,
) {
    if (!isHomeTab(section)) return
    val names = listOf("全部") + categories.map { it.name }
    val idx = selectedCategoryId?.let { sid ->
        val k = categories.indexOfFirst { it.id == sid }
        if (k >= 0) k + 1 else 0
    } ?: 0
    HorizontalCategoryTabStrip(
        tabs = names,
        selectedIndex = idx,
        onTabClick = { i ->
            if (i == 0) onSelectAll() else onCategory(categories[i - 1].id)
        },
        modifier = Modifier.onGloballyPositioned { onBoundsChanged?.invoke(it.boundsInRoot()) },
        itemCount = section,
        swipeEnabled = isEnabled,
    )
}
