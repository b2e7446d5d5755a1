/*
 * Keeps one cancel-label composable in an object, so every use shares the same lambda instance.
 */
package com.telrelia.app.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private object AvatarCropScreenSingletons {
    /**
     * The RowScope receiver lets it fill Row-scoped content slots.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 16.sp
        )
    }
}
