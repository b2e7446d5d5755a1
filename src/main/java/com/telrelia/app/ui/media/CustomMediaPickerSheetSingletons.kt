/*
 * Keeps the close-icon composables as object properties, so each use shares one lambda instance.
 */
package com.telrelia.app.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object CustomMediaPickerSheetSingletons {
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
    }

    /**
     * Draws the same white close icon as closeIcon, but as a separate instance.
     */
    val closeIconAlt: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
    }
}
