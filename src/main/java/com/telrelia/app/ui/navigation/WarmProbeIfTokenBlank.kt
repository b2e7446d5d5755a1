/*
 * Calls the helper's warmProbe with the activity only while the token is blank; a non-blank token
 * skips it.
 */
package com.telrelia.app.ui.navigation

import android.app.Activity
import androidx.compose.runtime.State
import com.telrelia.app.util.AliyunNumberAuthHelper

internal class WarmProbeIfTokenBlank(
    private val activity: Activity?,
    private val token: State<String>
) {
    suspend fun run() {
        if (token.value.isBlank()) {
            // A null activity skips the probe without any error.
            activity?.let { AliyunNumberAuthHelper.warmProbe(it) }
        }
    }
}
