/*
 * Keeps a horizontal pager and a caller-held selected page in step both ways. When the caller's
 * page changes, the pager scrolls to it; when a swipe settles, the new page is reported back.
 * SwipeTabPager only renders pages for that shared state.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun rememberSwipeTabPagerState(
    pageCount: Int,
    selectedPage: Int,
    onPageSelected: (Int) -> Unit,
): PagerState {
    val safePageCount = pageCount.coerceAtLeast(1)
    // Clamping keeps the index valid. With pageCount 0, the count becomes 1 and any selection
    // becomes 0.
    val safeSelectedPage = selectedPage.coerceIn(0, safePageCount - 1)
    val pagerState = rememberPagerState(
        initialPage = safeSelectedPage,
        pageCount = { safePageCount },
    )

    LaunchedEffect(safeSelectedPage, safePageCount) {
        val targetPage = safeSelectedPage.coerceIn(0, safePageCount - 1)
        if (pagerState.currentPage != targetPage) {
            pagerState.animateScrollToPage(targetPage)
        }
    }

    // Reads the selection through updated state so the comparison sees its current value without
    // restarting the collector. settledPage skips pages passed mid-drag or mid-animation.
    val currentSelectedPage by rememberUpdatedState(safeSelectedPage)
    LaunchedEffect(pagerState, safePageCount) {
        snapshotFlow { pagerState.settledPage.coerceIn(0, safePageCount - 1) }
            .distinctUntilChanged()
            .collect { currentPage ->
                if (currentPage != currentSelectedPage) {
                    // A settled page equal to the caller's selection is not reported, so scrolling
                    // to the caller's own choice is not echoed back.
                    onPageSelected(currentPage)
                }
            }
    }

    return pagerState
}

@Composable
fun SwipeTabPager(
    pagerState: PagerState,
    modifier: Modifier = Modifier,
    userScrollEnabled: Boolean = true,
    pageContent: @Composable (Int) -> Unit,
) {
    HorizontalPager(
        state = pagerState,
        modifier = modifier,
        userScrollEnabled = userScrollEnabled,
    ) { page ->
        pageContent(page)
    }
}
