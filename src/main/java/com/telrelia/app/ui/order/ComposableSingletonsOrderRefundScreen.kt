/*
 * Holds the fixed pieces of a refund form: two identical grey 14 sp "请输入退款原因" (enter refund
 * reason) placeholders, a semibold "确定" (confirm) label, a delete badge, a text-field decoration
 * box and a hint asking for a supplementary description. Each piece is a stored value created once
 * with the object. Callers therefore pass the same instance on every recomposition instead of
 * building new lambdas.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOrderRefundScreen {
    internal val reasonPlaceholder: @Composable (() -> Unit) = {
        Text(
            text = "请输入退款原因",
            color = HintColor,
            fontSize = 14.sp,
        )
    }

    internal val confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "确定",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The badge has a 20 dp rounded backing, because the background is applied before the 2 dp
     * padding around the 16 dp icon.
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

    /**
     * This lambda is a decoration box. It receives the field's inner text composable and must call
     * it exactly once, or no editable text appears. The Box stretches to full width and aligns
     * that text to the vertical centre of the start edge.
     */
    internal val decorationBox: @Composable ((innerTextField: @Composable () -> Unit) -> Unit) = { innerTextField ->
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterStart,
        ) {
            innerTextField()
        }
    }

    /**
     * This hint reads "please fill in a supplementary description, it helps faster handling" and
     * uses the same HintColor and 14 sp size as the reason placeholders.
     */
    internal val descriptionPlaceholder: @Composable (() -> Unit) = {
        Text(
            text = "请填写补充描述，有助于更快处理",
            color = HintColor,
            fontSize = 14.sp,
        )
    }

    /**
     * Its text, color and size match reasonPlaceholder, but it is kept as a separate value.
     */
    internal val otherReasonPlaceholder: @Composable (() -> Unit) = {
        Text(
            text = "请输入退款原因",
            color = HintColor,
            fontSize = 14.sp,
        )
    }
}
