/*
 * Holds three fixed composables: a close icon labelled "关闭", a white 16 sp "下一步" (next step) label
 * for a row-scoped button, and a small delete badge. Each value is created once, when the object
 * is first used, and every caller then reuses it.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOrderRefundEvidenceScreen {
    /**
     * No modifier or tint is given, so the size comes from Icon's default and the color from
     * LocalContentColor where the icon is drawn.
     */
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
        )
    }

    internal val nextStepLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "下一步",
            color = Color.White,
            fontSize = 16.sp,
        )
    }

    /**
     * Modifier order matters here. The rounded background is drawn first over the whole area, then
     * 2 dp of padding surrounds the 16 dp icon. The badge is therefore 20 dp square, with the
     * white X centred on its backing.
     */
    internal val deleteBadge: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "删除",
            modifier = Modifier
                .background(Color(2566914048), RoundedCornerShape(12.dp))
                .padding(2.dp)
                .size(16.dp),
            tint = Color.White,
        )
    }
}
