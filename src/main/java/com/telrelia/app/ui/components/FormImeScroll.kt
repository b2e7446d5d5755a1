/*
 * Keeps a focused form field in view above the keyboard and a submit area by scrolling one shared
 * ScrollState. The composable turns the keyboard inset and focus into a bottom padding and stores
 * pixel settings on a host object. It starts a scroll job whenever the host's request token
 * changes. Each frame, that job measures the field against the viewport in window coordinates and
 * scrolls instantly, then makes one animated correction once positions stop changing. A separate
 * effect pulls the scroll back into range after the keyboard hides, and child bring-into-view
 * requests are swallowed so only this path scrolls.
 */
package com.telrelia.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewResponder
import androidx.compose.foundation.relocation.bringIntoViewResponder
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

private const val AnimMs = 280
private const val GapPx = 12f
private const val TopMarginPx = 8f

private val ScrollTween = tween<Float>(
    durationMillis = AnimMs,
    easing = FastOutSlowInEasing,
)

/**
 * 表单区内禁止子页面自行 bringIntoView，统一由 [rememberFormImeScroll] 全屏滚动。
 */
fun Modifier.consumeBringIntoView(): Modifier =
    then(
        Modifier.bringIntoViewResponder(
            object : BringIntoViewResponder {
                // Returning without scrolling ends the request here, so outer scrollers never
                // react to a child asking to be shown.
                override suspend fun bringChildIntoView(localRect: () -> Rect?) = Unit

                override fun calculateRectForParent(localRect: Rect): Rect = localRect
            },
        ),
    )

/**
 * 按 [padding] 留白，底部扣除键盘 inset（不小于 0）。
 */
@Composable
fun Modifier.formImeStablePadding(padding: PaddingValues): Modifier {
    val layoutDirection = LocalLayoutDirection.current
    val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // Example: a 24.dp bottom padding with a 300.dp keyboard inset gives -276.dp, which is clamped
    // to 0; with no keyboard the full 24.dp stays.
    val bottom = (padding.calculateBottomPadding() - imeBottom).coerceAtLeast(0.dp)
    return this.padding(
        start = padding.calculateStartPadding(layoutDirection),
        top = padding.calculateTopPadding(),
        end = padding.calculateEndPadding(layoutDirection),
        bottom = bottom,
    )
}

/**
 * 根据键盘与聚焦状态计算表单底部留白，并在滚动请求时随键盘同步滚动。
 */
@Composable
fun rememberFormImeScroll(
    scrollState: ScrollState = rememberScrollState(),
    /** 底部基础 padding */
    basePadding: Dp = 16.dp,
    /** 聚焦或键盘可见时底部额外留白 */
    focusedPadding: Dp = 140.dp,
    /** 当前字段底应高于提交按钮顶的安全间距 */
    peekBelow: Dp = 120.dp,
): FormImeScrollState {
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    val imeBottom = WindowInsets.ime.getBottom(density)
    val imeVisible = imeBottom > 0

    // The host lambda and the running effects outlive a single composition, so they read these
    // holders to see the current keyboard values.
    val imeVisibleState = rememberUpdatedState(imeVisible)
    val imeBottomState = rememberUpdatedState(imeBottom)

    // Keyed only on scrollState, so the coroutine scope and lambda captured here stay for the
    // host's whole lifetime.
    val host = remember(scrollState) {
        FormImeScrollHost(
            scrollState = scrollState,
            scope = coroutineScope,
            keyboardVisible = { imeVisibleState.value },
        )
    }

    host.peekBelowPx = with(density) { peekBelow.toPx() }
    val effectiveFocused = host.focusedBoost || imeVisible
    val gapBelowDp = with(density) { imeBottom.toDp() }
    // Example: focused or keyboard up gives 140.dp + 16.dp = 156.dp with the defaults; otherwise
    // only the 16.dp base.
    val targetPadding = when {
        effectiveFocused -> focusedPadding
        gapBelowDp > 0.dp -> gapBelowDp.coerceAtMost(80.dp)
        else -> 0.dp
    } + basePadding
    // The extra padding beyond the base, in pixels; 140.dp at density 2 gives 280f, and it never
    // goes negative.
    host.extraScrollPadPx =
        with(density) { (targetPadding - basePadding).toPx() }.coerceAtLeast(0f)

    val token = host.requestToken
    LaunchedEffect(token) {
        // A token of 0 means nothing has requested a scroll yet.
        if (host.requestToken == 0) return@LaunchedEffect
        val t = host.requestToken
        // Two frames give layout time to reflect the change that raised the token; if the token
        // moved again meanwhile, the newer request owns the work.
        awaitFrames(2)
        if (host.requestToken != t) return@LaunchedEffect
        scrollInSyncWithKeyboard(host, t) { imeBottomState.value }
    }

    // Only the keyboard hiding matters here; after 200 ms, if it is still hidden, any amount by
    // which value exceeds maxValue is scrolled back.
    LaunchedEffect(imeVisible) {
        if (imeVisible) return@LaunchedEffect
        delay(200)
        if (!imeVisibleState.value) {
            val overflow = host.scrollState.value - host.scrollState.maxValue
            if (overflow > 0) host.scrollState.scrollBy(-overflow.toFloat())
        }
    }

    return FormImeScrollState(
        host,
        effectiveFocused,
        scrollPad = targetPadding,
        bottomSpacer = targetPadding,
    )
}

private suspend fun awaitFrames(count: Int) {
    repeat(count) {
        withFrameNanos { }
    }
}

/**
 * Positive results scroll the content up to reveal what is below, negative ones scroll it down; 0
 * means the field or viewport coordinates are missing or detached. The bottom limit is the submit
 * top when known, else the viewport bottom. Example: field bottom 900, submit top 850 gives
 * overlapBottom 62; with peekBelowPx 240, scrollDown is 302.
 */
private fun FormImeScrollHost.computeScrollDelta(): Float {
    val field = resolveFieldCoords() ?: return 0f
    if (!field.isAttached) return 0f
    val viewportLc = viewportCoords ?: return 0f
    if (!viewportLc.isAttached) return 0f

    val submitTopPx = submitTop()
    val targetBottom = submitTopPx
        ?: viewportLc.boundsInWindow().bottom

    val fieldBounds = field.boundsInWindow()
    val viewportBounds = viewportLc.boundsInWindow()

    val peekPx = peekBelowPx.coerceAtLeast(0f)
    val overlapBottom = fieldBounds.bottom - targetBottom + GapPx
    val overlapTop = (viewportBounds.top + TopMarginPx - fieldBounds.top)
    val hiddenAbove = (fieldBounds.top - viewportBounds.top - TopMarginPx)
        .coerceAtLeast(0f)

    // A field whose top sits more than 2px above the viewport top plus margin is brought back down
    // first, whatever the mode.
    if (overlapTop > 2f) return -overlapTop
    return when (snapshotMode()) {
        FormImeScrollMode.AlignTop -> when {
            isRemainingPageFullyVisible() && overlapBottom <= 2f -> 0f
            else -> hiddenAbove
        }
        FormImeScrollMode.AboveSubmit -> {
            val scrollDown = peekPx + overlapBottom
            when {
                scrollDown <= 2f -> 0f
                isRemainingPageFullyVisible() && overlapBottom <= 2f -> 0f
                // Scrolls the full amount unless that would push the field top out of view.
                // Example: hiddenAbove 150 against scrollDown 302 returns 150.
                hiddenAbove >= scrollDown || hiddenAbove <= 2f -> scrollDown
                else -> hiddenAbove
            }
        }
    }
}

private suspend fun FormImeScrollHost.applyDelta(
    delta: Float,
    animated: Boolean,
) {
    // Moves under 2px are ignored to avoid jitter; each direction is clamped to the range left, so
    // a delta of 302 with 100 of room scrolls 100.
    if (abs(delta) <= 2f) return
    if (delta > 0f) {
        val room = scrollState.maxValue - scrollState.value
        if (room < 2) return
        val amount = delta.coerceAtMost(room.toFloat())
        if (animated) {
            scrollState.animateScrollBy(amount, ScrollTween)
        } else {
            scrollState.scrollBy(amount)
        }
    } else {
        val up = scrollState.value.toFloat()
        if (up < 2f) return
        val amount = delta.coerceAtLeast(-up)
        if (animated) {
            scrollState.animateScrollBy(amount, ScrollTween)
        } else {
            scrollState.scrollBy(amount)
        }
    }
}

/**
 * 由键盘状态直接驱动滚动：不看 root bottom、不校验键盘是否已完全上升；
 * 每帧根据字段与视口重叠量滚，直到视口稳定后再收尾校正一次。
 */
private suspend fun scrollInSyncWithKeyboard(
    host: FormImeScrollHost,
    token: Int,
    imeBottomPx: () -> Int,
) {
    // Starting values, used to detect content growth and the submit area moving up.
    val initialSubmitTop = host.submitTop()?.roundToInt()
    val initialMaxScroll = host.scrollState.maxValue
    var contentSettled = false

    // 等待内容加长反映到 maxValue，最多 12 次。
    var contentLayoutFrames = 0
    // Polls every 16 ms, at most 12 times (about 192 ms), until the scroll range grows past its
    // starting size.
    while (contentLayoutFrames < 12 && host.scrollState.maxValue <= initialMaxScroll) {
        delay(16L)
        contentLayoutFrames++
        if (host.requestToken != token) return
    }

    var lastSubmitTop: Int? = host.submitTop()?.roundToInt()
    var lastImeBottom = imeBottomPx()
    var lastMaxScroll = host.scrollState.maxValue
    var stableFrames = 0
    var framesWaited = 0

    while (framesWaited < 45) {
        awaitFrames(1)
        framesWaited++
        if (host.requestToken != token) return

        val imeBottom = imeBottomPx()
        val submitTop = host.submitTop()?.roundToInt()
        // Counts as settled once the keyboard has height or the submit top has risen at least 8px.
        if (imeBottom > 0 ||
            (initialSubmitTop != null && submitTop != null && submitTop <= initialSubmitTop - 8)
        ) {
            contentSettled = true
        }

        val delta = host.computeScrollDelta()
        host.applyDelta(delta, animated = false)

        val maxScroll = host.scrollState.maxValue
        // A frame is stable when submit top, keyboard inset and scroll range all match the last
        // changed frame.
        val stable =
            submitTop == lastSubmitTop &&
                imeBottom == lastImeBottom &&
                maxScroll == lastMaxScroll
        if (stable) {
            stableFrames++
            // 无键盘且提交按钮未上移时，至少等满 18 帧才退出。
            val canExit = contentSettled || framesWaited >= 18
            // Leaves after 4 stable frames in a row, provided it is settled or 18 frames have
            // passed; the loop stops after 45 frames regardless.
            if (stableFrames >= 4 && canExit) break
        } else {
            stableFrames = 0
            lastSubmitTop = submitTop
            lastImeBottom = imeBottom
            lastMaxScroll = maxScroll
        }
    }

    awaitFrames(1)
    if (host.requestToken != token) return
    // One animated pass fixes any remaining offset after the instant per-frame steps.
    val fix = host.computeScrollDelta()
    host.applyDelta(fix, animated = true)
}
