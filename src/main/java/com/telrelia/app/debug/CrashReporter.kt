/*
 * Uploads the crash report that CrashLogger saved last, off the main thread, with its file time,
 * the device's Android ID and a parsed thread name. The local log is cleared only after the API
 * call returns without throwing, so a failed send keeps it for a later try; every failure ends in
 * the returned Result and a warning log.
 */
package com.telrelia.app.debug

import android.provider.Settings
import android.util.Log
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ClientCrashReportRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 上传上一次记录的崩溃日志 / Upload the last recorded crash report.
 */
object CrashReporter {

    private const val TAG = "ZhsCrash"
    /**
     * Longer reports are cut to their first 60,000 characters when sent, but the thread name is
     * still parsed from the full text.
     */
    private const val MaxReportChars = 60_000

    /** 成功上传后清除本地日志 / Clear local file after successful upload. */
    suspend fun uploadPendingIfAny(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val app = TelreliaApp.instance
            val report = CrashLogger.readLastCrash(app)?.trim().orEmpty()
            // A missing or blank report ends with success and no network call.
            if (report.isBlank()) return@runCatching

            // If this lookup throws or gives a blank value, deviceId is sent as null and the
            // upload still goes ahead.
            val androidId = runCatching {
                Settings.Secure.getString(
                    app.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
            }.getOrNull()?.trim().orEmpty()

            val request = ClientCrashReportRequest(
                report = report.take(MaxReportChars),
                crash_ts = CrashLogger.readLastCrashModifiedMs(app),
                device_id = androidId.takeIf { it.isNotBlank() },
                thread = parseThreadName(report),
            )
            app.apiClient.unwrapSuccess(app.apiClient.service.reportCrash(request))
            CrashLogger.clearLastCrash(app)
            Log.i(TAG, "crash report uploaded")
        }.onFailure { error ->
            Log.w(TAG, "crash report upload failed: ${error.message}")
        }
    }

    /**
     * Uses the first line whose trimmed text starts with "thread=": for example, "  thread= main "
     * gives "main", while an empty value or "unknown" gives null.
     */
    fun parseThreadName(report: String): String? {
        val line = report.lineSequence().map { it.trim() }.firstOrNull {
            it.startsWith("thread=")
        } ?: return null
        return line.removePrefix("thread=").trim().takeIf { it.isNotBlank() && it != "unknown" }
    }
}
