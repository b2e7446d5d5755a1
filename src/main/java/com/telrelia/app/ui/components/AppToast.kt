/*
 * Holds one current toast text in a StateFlow for the UI to observe. show sanitises the text,
 * drops empty results and suppresses identical repeats within a throttle window. dismiss and clear
 * both reset the value to null.
 */
package com.telrelia.app.ui.components

import com.telrelia.app.data.api.isUserFacingNetworkHint
import com.telrelia.app.data.api.sanitizeUserFacingErrorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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
