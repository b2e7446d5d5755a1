/*
 * Holds a serializable crash report text with an optional timestamp, device id and thread.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientCrashReportRequest(
    val report: String,
    val crash_ts: Long = 0L,
    val device_id: String? = null,
    val thread: String? = null
)
