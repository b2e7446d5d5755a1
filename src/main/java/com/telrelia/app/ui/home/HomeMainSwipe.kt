/*
 * Turns horizontal finger swipes into tab-switch callbacks and lets a horizontal list veto them.
 * trackHorizontalListSwipe installs a block evaluator on the guard for the length of each gesture.
 * It also reports a leftward fling past the list's end. detectHomeMainTabSwipe watches the same
 * pointer in the Initial pass. It decides on release whether to call onSwipeNext or onSwipePrev,
 * and asks shouldBlockTabSwipe before acting.
 */
package com.telrelia.app.ui.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * The vertical drift may be at most this fraction of the horizontal distance; with dx of 100px, dy
 * must stay at or under 72px.
 */
private const val SWIPE_HORIZONTAL_DOMINANCE = 0.72f
/**
 * Measured from the down event to the release, so a slow drag longer than this never switches
 * tabs.
 */
private const val SWIPE_MAX_DURATION_MS = 700L

/**
 * [alwaysBlockTabSwipe]：手势进行期间始终通过 [guard] 阻止切栏。
 * 列表无法继续向前滚动时左滑达到阈值，会回调 [onSwipePastEnd]。
 */
@Composable
internal fun Modifier.trackHorizontalListSwipe(
    scrollState: LazyListState,
    key: Any,
    guard: HorizontalListSwipeGuard? = null,
    onSwipePastEnd: (() -> Unit)? = null,
    alwaysBlockTabSwipe: Boolean = false,
): Modifier {
    val density = LocalDensity.current
    val minSwipePx = with(density) { 56.dp.toPx() }
    return pointerInput(key, onSwipePastEnd, guard, alwaysBlockTabSwipe) {
        awaitEachGesture {
            // Not requiring an unconsumed down lets this tracker still start when a child has
            // already consumed the press.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startX = down.position.x
            val startY = down.position.y
            var totalDx = 0f
            var totalDy = 0f
            // 手势期间由列表决定是否拦截切栏：左滑总是拦截，右滑仅在列表还能向回滚动时拦截
            guard?.blockEvaluator = { dx ->
                alwaysBlockTabSwipe ||
                    dx < 0f ||
                    (dx > 0f && scrollState.canScrollBackward)
            }
            // The finally block clears the evaluator even when the gesture is cancelled, so a
            // stale evaluator cannot keep blocking later swipes.
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    // If the tracked pointer no longer appears in the event, the gesture ends
                    // without any callback.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    totalDx = change.position.x - startX
                    totalDy = change.position.y - startY
                    if (!change.pressed) {
                        // At a density of 1, minSwipePx is 56; a release at dx -80, dy 60 passes
                        // because 80 ≥ 72, and it fires only when the list cannot scroll forward.
                        if (abs(totalDx) >= minSwipePx &&
                            abs(totalDx) >= abs(totalDy) * 1.2f &&
                            totalDx < 0f &&
                            !scrollState.canScrollForward
                        ) {
                            onSwipePastEnd?.invoke()
                        }
                        break
                    }
                }
            } finally {
                guard?.blockEvaluator = null
            }
        }
    }
}

@Composable
internal fun Modifier.detectHomeMainTabSwipe(
    enabled: Boolean,
    onSwipeNext: () -> Unit,
    onSwipePrev: () -> Unit,
    /** 先定水平/纵向再决定是否切栏，避免纵向翻阅误滑到其它大栏 */
    intentDetection: Boolean = false,
    shouldBlockTabSwipe: (dx: Float) -> Boolean = { false },
): Modifier {
    if (!enabled) return this
    val density = LocalDensity.current
    val minSwipePx = with(density) { 56.dp.toPx() }
    val directionSlopPx = with(density) { 8.dp.toPx() }
    // The callbacks are not keys, so the running gesture reads the latest ones through these.
    val currentOnSwipeNext by rememberUpdatedState(onSwipeNext)
    val currentOnSwipePrev by rememberUpdatedState(onSwipePrev)
    return pointerInput(minSwipePx, directionSlopPx, intentDetection, shouldBlockTabSwipe) {
        awaitEachGesture {
            // The Initial pass lets this handler see and consume moves before child lists handle
            // them.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val startX = down.position.x
            val startY = down.position.y
            val gestureStartedAt = System.currentTimeMillis()
            var maxDx = 0f
            var maxDy = 0f
            var intent =
                if (intentDetection) {
                    SwipeIntent.Pending
                } else {
                    SwipeIntent.Horizontal
                }

            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (!change.pressed) break

                val dx = change.position.x - startX
                val dy = change.position.y - startY
                // These hold the latest offset from the down point, not a running maximum.
                maxDx = dx
                maxDy = dy

                if (intentDetection && intent == SwipeIntent.Pending) {
                    // Movement inside the 8dp slop box leaves the intent Pending.
                    if (abs(dx) < directionSlopPx && abs(dy) < directionSlopPx) {
                        continue
                    }
                    intent =
                        when {
                            // dx 30 with dy 20 stays Pending because 30 < 29 × 1.45 fails only
                            // past 20 × 1.45 = 29; dx 30 is enough, so it becomes Horizontal.
                            abs(dx) >= abs(dy) * 1.45f -> SwipeIntent.Horizontal
                            abs(dy) >= abs(dx) * 1.45f -> SwipeIntent.Vertical
                            else -> SwipeIntent.Pending
                        }
                }

                if (intent == SwipeIntent.Horizontal && !intentDetection) {
                    // Without intent detection every move is consumed here, hiding it from
                    // children.
                    change.consume()
                }
            }

            if (intent == SwipeIntent.Vertical) return@awaitEachGesture
            if (System.currentTimeMillis() - gestureStartedAt > SWIPE_MAX_DURATION_MS) return@awaitEachGesture

            val shouldSwitchTab =
                when (intent) {
                    SwipeIntent.Horizontal -> abs(maxDx) >= minSwipePx
                    SwipeIntent.Vertical -> false
                    SwipeIntent.Pending ->
                        if (intentDetection) {
                            // A release at dx -100, dy 80 switches, because 100 ≥ 96.
                            abs(maxDx) >= minSwipePx && abs(maxDx) >= abs(maxDy) * 1.2f
                        } else {
                            abs(maxDx) >= minSwipePx &&
                                abs(maxDy) <= abs(maxDx) * SWIPE_HORIZONTAL_DOMINANCE
                        }
                }
            if (!shouldSwitchTab) return@awaitEachGesture
            // The final dx is handed to the caller's block check, so a list's guard can cancel the
            // switch.
            if (shouldBlockTabSwipe(maxDx)) return@awaitEachGesture
            // A leftward swipe (negative dx) moves to the next tab, and a rightward one moves to
            // the previous.
            if (maxDx < 0f) currentOnSwipeNext() else currentOnSwipePrev()
        }
    }
}
