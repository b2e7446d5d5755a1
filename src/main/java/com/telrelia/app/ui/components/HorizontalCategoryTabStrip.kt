/*
 * Draws a horizontally scrolling row of text tabs with a short colored bar under the selected one,
 * on a fixed-height white strip. When the selection, the tab count or itemCount changes, a
 * LaunchedEffect calls animateScrollCategoryTab, which asks categoryTabAlignmentDelta how far to
 * scroll so the selected tab sits centered, or right-aligned when it is the last tab. A trailing
 * ">" hint is drawn over the row's right end, level with the tab text. It shows while the row is
 * at its start with more to scroll, or always when forced, and tapping it pages the row forward.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.home.HorizontalListSwipeGuard
import com.telrelia.app.ui.home.trackHorizontalListSwipe
import kotlin.math.abs
import kotlinx.coroutines.launch

private val CategoryTabGreen = Color(0xFF11B658)
private val CategoryTabInactive = Color(0xFF666666)

/** 分类栏默认高度 */
private val CatStripHeight = 46.dp

private val CatRowPaddingH = 8.dp
private val CatRowGap = 4.dp
private val TabPaddingH = 10.dp
private val TabBarWidth = 18.dp
private val TabBarHeight = 3.dp
private val TabBarMarginTop = 5.dp
/** tab 文案行盒高度，文字在其中居中 */
private val TabTextLineBoxHeight = 20.dp
/**
 * Space below a tab's text box: the chip's 4dp bottom padding, then the 3dp bar, then the 5dp gap
 * above it, 12dp in all. These values must stay in step with CategoryTabChip, or the hint will not
 * line up with the text.
 */
private val CatTabBottomStack = 4.dp + TabBarHeight + TabBarMarginTop
private val TrailingHintWidth = 28.dp

/**
 * Font padding is off so the 20sp line fills the 20dp text box exactly, with nothing extra added
 * above or below.
 */
private val CategoryTabTextStyle = TextStyle(
    fontSize = 16.sp,
    lineHeight = 20.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
@Composable
fun HorizontalCategoryTabStrip(
    tabs: List<String>,
    selectedIndex: Int,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    activeColor: Color = CategoryTabGreen,
    inactiveColor: Color = CategoryTabInactive,
    itemCount: Any? = null,
    alwaysShowHint: Boolean = false,
    onHintBoundsChanged: ((Rect?) -> Unit)? = null,
    swipeGuard: HorizontalListSwipeGuard? = null,
    swipeEnabled: Boolean = false,
    height: Dp = CatStripHeight,
) {
    // An empty list draws nothing, and it must stop here: coerceIn(0, -1) below would throw on the
    // empty range.
    if (tabs.isEmpty()) return
    // Out-of-range selections are clamped, e.g. 7 with 5 tabs becomes 4 and -1 becomes 0.
    val safeSelected = selectedIndex.coerceIn(0, tabs.lastIndex)
    // Top of the text box when the chips are aligned to the row bottom: with the default 46dp
    // height, 46 - 12 - 20 = 14dp. Heights below 32dp clamp this to 0.
    val textBlockTop = (height - CatTabBottomStack - TabTextLineBoxHeight).coerceAtLeast(0.dp)
    // The scroll position is saveable, so it survives configuration change and state restoration.
    val listState = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }
    val scope = rememberCoroutineScope()

    // itemCount is a key only so that a change to it re-runs the alignment even when the selected
    // index stays the same.
    LaunchedEffect(itemCount, safeSelected, tabs.size) {
        animateScrollCategoryTab(listState, safeSelected, tabs.size)
    }
    // derivedStateOf recomposes only when this boolean flips, not on every scroll pixel.
    val atStartWithOverflow = remember(listState) {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 &&
                listState.firstVisibleItemScrollOffset == 0 &&
                listState.canScrollForward
        }
    }
    val showHint = alwaysShowHint || atStartWithOverflow.value
    LaunchedEffect(showHint) {
        if (!showHint) onHintBoundsChanged?.invoke(null)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(Color.White)
    ) {
        // The swipe-tracking modifier is attached only when a guard is given. Otherwise a plain
        // Modifier adds nothing.
        val swipeModifier = if (swipeGuard != null) {
            Modifier.trackHorizontalListSwipe(
                scrollState = listState,
                key = itemCount ?: tabs.size,
                guard = swipeGuard,
                alwaysBlockTabSwipe = swipeEnabled,
            )
        } else {
            Modifier
        }
        LazyRow(
            modifier = Modifier
                .fillMaxSize()
                .then(swipeModifier),
            state = listState,
            contentPadding = PaddingValues(horizontal = CatRowPaddingH),
            horizontalArrangement = Arrangement.spacedBy(CatRowGap),
            // 底对齐，使各 tab 的指示条对齐行底
            verticalAlignment = Alignment.Bottom,
        ) {
            // Keys join the index and the name, so two tabs with the same name still get distinct
            // keys.
            itemsIndexed(tabs, key = { i, name -> "$i-$name" }) { index, name ->
                CategoryTabChip(
                    text = name,
                    selected = index == safeSelected,
                    activeColor = activeColor,
                    inactiveColor = inactiveColor,
                    onClick = { onTabClick(index) },
                )
            }
        }
        // The hint overlaps the row's right end. It reports its root bounds each time it is
        // placed.
        if (showHint) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = textBlockTop)
                    .width(TrailingHintWidth)
                    .height(TabTextLineBoxHeight)
                    .onGloballyPositioned { onHintBoundsChanged?.invoke(it.boundsInRoot()) }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Pages forward by 65% of the viewport width, e.g. 360px becomes 234px, so
                        // part of the old view stays in sight. The check stops the tap at the end
                        // of the list.
                        scope.launch {
                            val layoutInfo = listState.layoutInfo
                            if (!listState.canScrollForward) return@launch
                            val viewportW = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
                            listState.animateScrollBy(viewportW * 0.65f)
                        }
                    }
                    .background(
                        Brush.horizontalGradient(
                            0f to Color.White.copy(alpha = 0f),
                            0.12f to Color.White.copy(alpha = 0.92f),
                            0.28f to Color.White,
                            1f to Color.White,
                        )
                    ),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(
                    text = ">",
                    color = CategoryTabInactive,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(end = 10.dp),
                )
            }
        }
    }
}

@Composable
private fun CategoryTabChip(
    text: String,
    selected: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    onClick: () -> Unit,
) {
    // The click area covers the padding too, and the 4dp bottom padding is part of
    // CatTabBottomStack.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(start = TabPaddingH, end = TabPaddingH, bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.height(TabTextLineBoxHeight),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                style = CategoryTabTextStyle.copy(
                    color = if (selected) activeColor else inactiveColor,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                ),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
        }
        Spacer(modifier = Modifier.height(TabBarMarginTop))
        // The bar is laid out even when unselected, only transparent, so every chip has the same
        // height and the bottom-aligned text rows line up.
        Box(
            modifier = Modifier
                .width(TabBarWidth)
                .height(TabBarHeight)
                .background(
                    color = if (selected) activeColor else Color.Transparent,
                    shape = RoundedCornerShape(1.5.dp),
                )
        )
    }
}

/**
 * Returns the pixels to scroll so the tab at index is aligned, or null when that item is not laid
 * out. The last tab is aligned to the viewport's end. For example, offset 300 and size 80 with the
 * end at 360 gives 20. Other tabs are centered. For example, offset 50 and size 60 in a 0..360
 * viewport gives 80 - 180 = -100, a scroll backward.
 */
private fun categoryTabAlignmentDelta(
    listState: LazyListState,
    index: Int,
    itemCount: Int,
): Int? {
    val layoutInfo = listState.layoutInfo
    val visible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return null
    val viewportWidth = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    return if (index == itemCount - 1) {
        (visible.offset + visible.size) - layoutInfo.viewportEndOffset
    } else {
        val itemCenter = visible.offset + visible.size / 2
        val viewportCenter = layoutInfo.viewportStartOffset + viewportWidth / 2
        itemCenter - viewportCenter
    }
}

/**
 * Aligns the selected tab. An item that is off screen is first jumped to with scrollToItem, so
 * that it is measured. Up to four correction passes follow, because sizes measured after a scroll
 * can change the needed delta.
 */
private suspend fun animateScrollCategoryTab(
    listState: LazyListState,
    index: Int,
    itemCount: Int,
) {
    // Indices outside the list are ignored, so neither the jump nor the delta is ever asked for an
    // invalid position.
    if (index !in 0 until itemCount) return
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
        listState.scrollToItem(index)
    }

    repeat(4) { attempt ->
        val delta = categoryTabAlignmentDelta(listState, index, itemCount) ?: return
        // A 1px tolerance absorbs rounding. At a list edge the delta cannot shrink, and the cap of
        // four passes keeps that case from looping.
        if (abs(delta) <= 1) return
        // Only the first pass animates. Later passes snap, to finish the alignment without a
        // second visible motion.
        if (attempt == 0) {
            listState.animateScrollBy(delta.toFloat())
        } else {
            listState.scrollBy(delta.toFloat())
        }
    }
}
