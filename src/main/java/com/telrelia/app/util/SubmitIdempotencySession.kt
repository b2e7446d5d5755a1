/*
 * Hands out one client request id for the life of a submission, so a retry after a failure reuses
 * it. A second attempt gets null until end is called.
 */
package com.telrelia.app.util

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 一次提交的生命周期：多次尝试共享同一 requestId（幂等键）。
 */
class SubmitIdempotencySession {
    /** tryBegin 与 end 可能在不同线程调用 */
    private val lock = Any()

    private var requestId: String? = null

    @Volatile
    private var completed = false
    private val inFlight = AtomicBoolean(false)

    /** 原子获取：已完成或已有请求在途时返回 null，避免双击重复提交 */
    fun tryBegin(): String? {
        if (completed) return null
        // The compare-and-set lets only one caller through while a request is in flight.
        if (!inFlight.compareAndSet(false, true)) return null
        return synchronized(lock) {
            // Checked again under the lock because end(true) may run on another thread after the
            // first check.
            if (completed) {
                inFlight.set(false)
                return@synchronized null
            }
            requestId ?: createClientRequestId().also { requestId = it }
        }
    }

    /** 成功时标记完成；无论结果都释放在途标记 */
    fun end(success: Boolean) {
        if (success) completed = true
        inFlight.set(false)
    }

    val isCompleted: Boolean get() = completed

    val isInFlight: Boolean get() = inFlight.get()
}
