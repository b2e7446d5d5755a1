/*
 * Keeps the white close and camera-switch icons as object-level composable lambdas, so each call
 * site reuses the same instance.
 */
package com.telrelia.app.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object TapHoldCameraCaptureScreenSingletons {
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
    }

    /**
     * Shows the Cameraswitch icon, with 翻转 as the content description that accessibility services
     * read.
     */
    val switchCameraIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Cameraswitch, contentDescription = "翻转", tint = Color.White)
    }
}
