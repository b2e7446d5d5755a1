/*
 * Keeps the two fixed button labels for the company invite detail screen. Both use a RowScope
 * receiver and 16.sp text.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCompanyInviteDetailScreen {
    /**
     * Only the reject label sets a color (grey), and the other label keeps the enclosing content
     * color.
     */
    val rejectButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("拒绝", color = Color(0xFF666666), fontSize = 16.sp)
    }
    val viewCompanyButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("查看企业", fontSize = 16.sp)
    }
}
