/*
 * Counts concurrent uploads so that one foreground service covers them all: the first
 * withKeepAlive call starts the service, and the last one to finish stops it. If starting fails,
 * the count is rolled back and the block still runs without keep-alive.
 */
package com.telrelia.app.media

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * 包裹上传主流程：首个上传开始时启动前台服务保持进程存活，全部结束后自动停止。
 */
object MediaUploadKeepAlive {

    private const val TAG = "MediaUploadKeepAlive"

    private val activeCount = AtomicInteger(0)

    suspend fun <T> withKeepAlive(context: Context, block: suspend () -> T): T {
        val app = context.applicationContext
        val started = begin(app)
        return try {
            block()
        } finally {
            // Only calls whose begin returned true decrement, so a failed start is never counted
            // twice.
            if (started) end(app)
        }
    }

    private fun begin(context: Context): Boolean {
        val previous = activeCount.getAndIncrement()
        if (previous == 0) {
            return runCatching {
                MediaUploadForegroundService.ensureChannel(context)
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, MediaUploadForegroundService::class.java),
                )
            }.onFailure { e ->
                Log.w(TAG, "start FGS failed, continue upload", e)
            }.isSuccess.also { started ->
                if (!started) activeCount.decrementAndGet()
            }
        }
        return true
    }

    private fun end(context: Context) {
        val remaining = activeCount.decrementAndGet()
        // Resetting to 0 keeps the counter from staying negative, so the next begin sees 0 and
        // starts the service again.
        if (remaining <= 0) {
            activeCount.set(0)
            runCatching {
                context.stopService(Intent(context, MediaUploadForegroundService::class.java))
            }
        }
    }
}
