/*
 * Fires paged loading for a Compose lazy list and emits the matching footer row.
 * collectLoadMoreAtEnd reads the list layout in a snapshot flow. remainingScrollDistancePx turns
 * that layout into the pixels left before the list end. collectLoadMoreAtEnd then compares that
 * distance with a threshold and calls onLoadMore. waterfallListFooter picks a single footer item
 * from the same loadingMore and hasMore flags the caller passes to the trigger.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Calls onLoadMore at most once per approach to the end: after firing, it stays disarmed until the
 * remaining distance exceeds the threshold again. The threshold is prefetchDistance in pixels, or
 * one viewport height when it is null, so an 800 px viewport fires once 800 px or less remain.
 */
@Composable
fun LazyListState.collectLoadMoreAtEnd(
    enabled: Boolean = true,
    loadingMore: Boolean = false,
    triggerKey: Any? = null,
    rearmOnKeyChange: Boolean = false,
    prefetchDistance: Dp? = null,
    onLoadMore: () -> Unit
) {
    val density = LocalDensity.current
    // These holders let the running effect read the newest arguments without restarting, so a
    // changed flag or callback keeps the armed state.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentLoadingMore by rememberUpdatedState(loadingMore)
    val currentTriggerKey by rememberUpdatedState(triggerKey)
    val currentRearmOnKeyChange by rememberUpdatedState(rearmOnKeyChange)
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)

    // Restarts, with fresh armed and key state, only when the list state, prefetchDistance or
    // density changes.
    LaunchedEffect(this, prefetchDistance, density) {
        var armed = true
        var lastTriggerKey: Any? = null
        var pendingKeyRearm = false

        snapshotFlow {
            val layoutInfo = this@collectLoadMoreAtEnd.layoutInfo
            val thresholdPx = if (prefetchDistance != null) {
                with(density) { prefetchDistance.roundToPx() }
            } else {
                (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).coerceAtLeast(1)
            }
            LoadMoreSnapshot(
                enabled = currentEnabled,
                loadingMore = currentLoadingMore,
                triggerKey = currentTriggerKey,
                rearmOnKeyChange = currentRearmOnKeyChange,
                remainingPx = remainingScrollDistancePx(layoutInfo, this@collectLoadMoreAtEnd.canScrollForward),
                thresholdPx = thresholdPx
            )
        }
            .distinctUntilChanged()
            .collect { snapshot ->
                if (
                    snapshot.rearmOnKeyChange &&
                    snapshot.triggerKey != lastTriggerKey
                ) {
                    // With rearmOnKeyChange, a new triggerKey blocks firing until the list leaves
                    // the near-end zone, so a key change at the bottom does not load at once. A
                    // non-null key on the first snapshot also counts as a change, because
                    // lastTriggerKey starts as null.
                    lastTriggerKey = snapshot.triggerKey
                    pendingKeyRearm = true
                }
                // 距底 ≤ thresholdPx 才算接近底部。
                val nearBottom = snapshot.remainingPx <= snapshot.thresholdPx
                if (!nearBottom) {
                    armed = true
                    pendingKeyRearm = false
                    return@collect
                }
                if (pendingKeyRearm) return@collect
                // While disabled or loading, armed stays true, so a blocked load fires when the
                // flag clears if the list is still near the end. After firing, the list must leave
                // the zone before the next call, for example because appended items grow the
                // distance.
                if (snapshot.enabled && !snapshot.loadingMore && armed) {
                    armed = false
                    currentOnLoadMore()
                }
            }
    }
}

/**
 * 列表底部 footer：加载中显示进度圈，还有更多时显示 1dp 锚点，到底后显示结束文案。
 */
fun LazyListScope.waterfallListFooter(
    loadingMore: Boolean,
    hasMore: Boolean,
    hasItems: Boolean,
    endText: String? = "-已经到底啦-",
    backgroundColor: Color = Color.Transparent
) {
    // Exactly one footer item is emitted at most, and the spinner takes precedence over the spacer
    // and the end text.
    if (loadingMore) {
        item(key = "waterfall_footer_loading") {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor)
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }
        return
    }
    if (hasMore && hasItems) {
        item(key = "waterfall_footer_anchor") {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(backgroundColor)
            )
        }
        return
    }
    // With no items, or with endText null, no footer item is added.
    if (endText != null && hasItems && !hasMore) {
        item(key = "waterfall_footer_end") {
            Text(
                text = endText,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor)
                    .padding(16.dp),
                color = androidx.compose.ui.graphics.Color(0xFF999999),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// 距列表末尾还需滚动的像素；内容未超出一屏时返回 Int.MAX_VALUE。
private fun remainingScrollDistancePx(
    layoutInfo: LazyListLayoutInfo,
    canScrollForward: Boolean
): Int {
    // Int.MAX_VALUE exceeds any threshold, so empty or unmeasured lists never count as near the
    // end.
    if (layoutInfo.totalItemsCount == 0) return Int.MAX_VALUE

    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull() ?: return Int.MAX_VALUE
    val viewportStart = layoutInfo.viewportStartOffset
    val viewportEnd = layoutInfo.viewportEndOffset
    val firstVisibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    // True once the first visible item is past index 0 or starts above the viewport start.
    val hasScrolledContent = firstVisibleItem != null &&
        (firstVisibleItem.index > 0 || firstVisibleItem.offset < viewportStart)

    if (!canScrollForward) {
        val lastItem = layoutInfo.visibleItemsInfo.lastOrNull {
            it.index == layoutInfo.totalItemsCount - 1
        }
        if (lastItem != null && lastItem.offset + lastItem.size <= viewportEnd) {
            // Returns 0 only if content was scrolled, so a list that reached its end by scrolling
            // fires at once.
            return if (hasScrolledContent) 0 else Int.MAX_VALUE
        }
    }

    // If the real last item is off screen, the end of the last visible item is extended by the
    // unseen items at the average visible item pitch. For example, offset 1900 plus size 300
    // against viewportEnd 2000 gives 200, plus the estimated height of the items after it.
    val bottomEdge: Long = layoutInfo.visibleItemsInfo
        .lastOrNull { it.index == layoutInfo.totalItemsCount - 1 }
        ?.let { (it.offset + it.size).toLong() }
        ?: run {
            val visibleItems = layoutInfo.visibleItemsInfo
            val span = lastVisibleItem.offset + lastVisibleItem.size - visibleItems.first().offset
            val averageItemPx = (span / visibleItems.size).coerceAtLeast(1).toLong()
            val unseenItems = (layoutInfo.totalItemsCount - 1 - lastVisibleItem.index).toLong()
            (lastVisibleItem.offset + lastVisibleItem.size).toLong() + unseenItems * averageItemPx
        }

    // An end above the viewport end clamps to 0 instead of going negative.
    return (bottomEdge - viewportEnd).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
}
