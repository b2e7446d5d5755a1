/*
 * Holds two fixed composables: a close icon labelled "关闭" and a 16 sp semibold "我知道了" (got it)
 * label for a row-scoped button.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOrderRefundRules {
    internal val lambda_1969705697: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
        )
    }

    /**
     * Only size and weight are set, so the text color comes from LocalContentColor where the label
     * is drawn.
     */
    internal val lambda_2033211543: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "我知道了",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
