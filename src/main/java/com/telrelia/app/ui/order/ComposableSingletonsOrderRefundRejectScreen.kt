/*
 * Holds two fixed composables: a prompt "请说明不同意退款的原因" (explain why the refund is not accepted) and
 * a rounded delete badge icon.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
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

internal object ComposableSingletonsOrderRefundRejectScreen {
    /**
     * No color or size is set, so the text takes its style from the enclosing theme and
     * LocalContentColor.
     */
    internal val lambda_783069821: @Composable (() -> Unit) = {
        Text(text = "请说明不同意退款的原因")
    }

    /**
     * The background comes before the padding, so the rounded backing spans 20 dp: the 16 dp icon
     * plus 2 dp on each side.
     */
    internal val lambda_397322090: @Composable (() -> Unit) = {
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
