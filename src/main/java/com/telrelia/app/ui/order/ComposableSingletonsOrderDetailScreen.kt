/*
 * Holds a single reusable composable that draws the filled MoreHoriz icon with a fixed tint,
 * labelled "更多" (more) for accessibility.
 */
package com.telrelia.app.ui.order

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsOrderDetailScreen {
    /**
     * An object val is initialized once, so every use shares this same lambda instance.
     */
    internal val lambda_1893905750: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "更多",
            tint = Color(4279308561),
        )
    }
}
