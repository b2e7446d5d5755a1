/*
 * Supplies two fixed top-bar pieces: a back icon that delegates to AppBackIcon, and a filled
 * MoreHoriz icon with the same tint value as the order detail screen's.
 */
package com.telrelia.app.ui.order

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telrelia.app.ui.components.AppBackIcon

internal object ComposableSingletonsOrderRefundDetailScreen {
    internal val lambda_2035168902: @Composable (() -> Unit) = {
        AppBackIcon()
    }

    /**
     * The content description "更多" (more) gives screen readers a label, since the icon has no
     * visible text.
     */
    internal val lambda_41079441: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "更多",
            tint = Color(4279308561),
        )
    }
}
