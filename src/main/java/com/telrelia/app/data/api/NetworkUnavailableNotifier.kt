/*
 * Records the latest network failure time and message, and shows at most one main-thread toast per
 * 30 seconds; other code reads the recorded failure and how recent it was.
 */
package com.telrelia.app.data.api

import android.os.Handler
import android.os.Looper

import com.telrelia.app.ui.components.AppToast

import java.util.concurrent.atomic.AtomicLong

/**
 * 统一网络不可用提示：登记最近一次失败，并经去抖后通过 [AppToast] 提示。
 */
object NetworkUnavailableNotifier {
    @Volatile
    private var lastFailureAtMs: Long = 0

    @Volatile
    private var lastMessage: String = "网络暂时不可用，请检查网络"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lastNotifyAt = AtomicLong(0L)

    private const val ToastDebounceMs = 30_000L

    fun lastFailureAtMs(): Long = lastFailureAtMs

    fun lastMessage(): String = lastMessage

    fun onNetworkUnavailable(message: String = "网络暂时不可用，请检查网络") {
        lastFailureAtMs = System.currentTimeMillis()
        lastMessage = message
        // Time and message are recorded even when the toast is skipped; lastNotifyAt starts at 0,
        // so the first failure shows a toast.
        val now = lastFailureAtMs
        val prev = lastNotifyAt.get()
        // E.g. toast at 0, failure at 10 000 ms: 10 000 < 30 000, so it is skipped.
        if (now - prev < ToastDebounceMs) return
        // Only the caller whose swap succeeds posts, so concurrent failures show one toast.
        if (!lastNotifyAt.compareAndSet(prev, now)) return
        mainHandler.post {
            AppToast.show(message, ToastDebounceMs)
        }
    }

    /** 短时间内刚有过请求失败 */
    fun recentFailure(withinMs: Long = 8_000L): Boolean {
        val lastFailure = lastFailureAtMs
        if (lastFailure <= 0L) return false
        val age = System.currentTimeMillis() - lastFailure
        return age in 0 until withinMs
    }
}
