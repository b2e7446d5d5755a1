/*
 * Holds one current toast text in a StateFlow for the UI to observe. show sanitises the text,
 * drops empty results and suppresses identical repeats within a throttle window. dismiss and clear
 * both reset the value to null.
 */
/*
 * Shows the current AppToast message as a centred, non-focusable popup that scales and fades in,
 * stays for durationMs, then shrinks, fades out and calls AppToast.dismiss. A LaunchedEffect keyed
 * on the message drives a local visible flag, and two animated floats follow that flag into a
 * graphicsLayer. A new message restarts the effect, which cancels any pending delays, so the new
 * text gets the full display time.
 */
package com.telrelia.app.ui.components

import com.telrelia.app.data.api.isUserFacingNetworkHint
import com.telrelia.app.data.api.sanitizeUserFacingErrorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.animation.core.FastOutSlowInEasing
import kotlinx.coroutines.delay

/**
 * 全局轻提示。
 */
object AppToast {

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * These fields change only when a message is actually emitted, so suppressed repeats do not
     * extend the window.
     */
    private var lastMsg: String = ""
    private var lastAt: Long = 0L

    /**
     * @param text 提示文案（会先经 [sanitizeUserFacingErrorMessage]）。
     * @param minIntervalMs 若大于 0：与上一条相同且在该时间内则忽略；网络提示至少 30 秒。
     */
    fun show(text: String, minIntervalMs: Long = 0L) {
        val sanitized = sanitizeUserFacingErrorMessage(text)
        if (sanitized.isEmpty()) return
        val now = System.currentTimeMillis()
        // A network hint gets at least 30 s: a minIntervalMs of 0 becomes 30000, while 60000 stays
        // 60000.
        val effectiveThrottle = if (isUserFacingNetworkHint(sanitized)) {
            maxOf(minIntervalMs, 30_000L)
        } else {
            minIntervalMs
        }
        // Only identical text inside the window is skipped. Different text is always shown and
        // restarts the timer.
        if (effectiveThrottle > 0 && sanitized == lastMsg && now - lastAt < effectiveThrottle) {
            return
        }
        lastMsg = sanitized
        lastAt = now
        _message.value = sanitized
    }

    internal fun dismiss() {
        // The throttle state is left untouched here, so a recently dismissed identical message can
        // still be suppressed.
        _message.value = null
    }

    fun clear() {
        _message.value = null
    }
}

/**
 * Used for both animations and for the pause before dismissing, so the exit animation finishes
 * before the message is cleared.
 */
private const val ToastAnimMs = 220
/**
 * The toast grows from this scale to 1 on entry and shrinks back to it on exit.
 */
private const val ToastScaleMin = 0.72f

@Composable
fun AppToastHost(durationMs: Long = 1800L) {
    val message by AppToast.message.collectAsState()
    var visible by remember { mutableStateOf(false) }

    // message 变化时控制动画出入场
    LaunchedEffect(message) {
        // Null or blank clears visibility and starts no timers, so nothing is shown and nothing is
        // dismissed.
        if (message.isNullOrBlank()) {
            visible = false
            return@LaunchedEffect
        }
        visible = true
        delay(durationMs)
        visible = false
        // Dismissing any sooner would clear the message, and the early return below would remove
        // the popup before the fade-out completes.
        delay(ToastAnimMs.toLong())
        AppToast.dismiss()
    }

    // Skipping composition here drops the animation state, so each new message starts with visible
    // still false. Its animations therefore begin at scale 0.72 and alpha 0, then run up to 1 once
    // the effect sets visible.
    if (message.isNullOrBlank()) return

    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (visible) 1f else ToastScaleMin,
        animationSpec = tween(ToastAnimMs, easing = FastOutSlowInEasing),
        label = "toastScale"
    )
    val alpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(ToastAnimMs),
        label = "toastAlpha"
    )

    // Because the popup is not focusable, it does not take input focus from the screen beneath it.
    Popup(
        alignment = Alignment.Center,
        properties = PopupProperties(focusable = false)
    ) {
        Box(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    this.alpha = alpha
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                }
                .padding(horizontal = 32.dp)
                .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = message ?: "",
                color = Color.White,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
