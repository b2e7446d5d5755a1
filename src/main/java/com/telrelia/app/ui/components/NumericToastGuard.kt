/*
 * Shows the hint of a numeric field through AppToast, but shows the same hint again only after
 * intervalMs, so typing into a field that keeps failing one rule does not repeat the toast on
 * every keystroke. A different hint is shown at once.
 */
package com.telrelia.app.ui.components

import android.content.Context
import android.os.SystemClock

class NumericToastGuard(private val intervalMs: Long = 1_500L) {
    private var lastMessage: String? = null
    private var lastAt: Long = 0L

    @Suppress("UNUSED_PARAMETER")
    fun show(context: Context, message: String) {
        val now = SystemClock.elapsedRealtime()
        if (message == lastMessage && now - lastAt < intervalMs) return
        lastMessage = message
        lastAt = now
        AppToast.show(message)
    }
}
