/*
 * Holds three fixed labels: two row-scoped button texts, "发货" (ship) and "取消" (cancel), and a
 * plain "确认发货" (confirm shipment) text.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsOrderPendingPayUi {
    internal val lambda_1407354390: @Composable (RowScope.() -> Unit) = {
        Text(text = "发货", color = OrderGreen)
    }

    /**
     * The cancel label uses its own fixed ARGB color instead of the shared OrderGreen.
     */
    internal val lambda_822582740: @Composable (RowScope.() -> Unit) = {
        Text(text = "取消", color = Color(4287137928))
    }

    internal val lambda_838163631: @Composable (() -> Unit) = {
        Text(text = "确认发货")
    }
}
