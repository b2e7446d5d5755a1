/*
 * Turns a press into a click only when the pointer ends up close to where it went down. The dp
 * threshold is converted to pixels for the current density. One handler is remembered per
 * threshold and callback and installed with pointerInput using those same keys, so a new callback
 * or density restarts the gesture loop. Each gesture follows only the first pointer to go down,
 * and other fingers are ignored.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * 可拖拽点击：响应"点击"，但会识别按下后的拖动。
 *
 * 行为：
 * - 按下后累计该指针在按住期间的位移（每次移动的 position - previousPosition 之和）；
 * - 抬起时累计位移小于 [slop] 才算点击，否则视为拖动，不触发点击；
 * - 追踪的指针不在事件中时结束本次手势，不触发点击。
 *
 * @param onClick 点击触发回调
 * @param enabled 是否启用；为 false 时不拦截触摸
 * @param slop 拖动阈值，默认 8.dp——小于此值视为点击，否则视为拖动（不触发 onClick）
 */
@Composable
fun Modifier.clickableIfNotDragged(
    onClick: () -> Unit,
    enabled: Boolean = true,
    slop: Dp = 8.dp
): Modifier {
    if (!enabled) return this
    val density = LocalDensity.current
    val slopPx = with(density) { slop.toPx() }
    val handler = remember(slopPx, onClick) {
        PointerInputEventHandler {
            awaitEachGesture {
                // With requireUnconsumed = false, a down already consumed by another handler still
                // starts tracking; this handler never consumes events itself.
                val down = awaitFirstDown(requireUnconsumed = false)
                val trackedId = down.id
                var total = Offset.Zero
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == trackedId }
                        ?: break  // 追踪指针未在事件中，结束手势
                    if (change.pressed) {
                        // Summing the deltas gives the net displacement, not the path length, so
                        // moving 6px right and then 6px left totals zero and still counts as a
                        // click.
                        total += change.position - change.previousPosition
                        continue
                    }
                    // This is the Euclidean length; a total of (6, 8) px gives 10, which at
                    // density 1 is not below the 8px threshold, so no click fires.
                    val dist = sqrt(total.x * total.x + total.y * total.y)
                    if (dist < slopPx) onClick()
                    break
                }
            }
        }
    }
    return pointerInput(onClick, slopPx, handler)
}
