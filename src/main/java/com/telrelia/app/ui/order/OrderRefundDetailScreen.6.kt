/*
 * Draws the refund-detail info rows and copies a refund number to the clipboard. RefundInfoKv
 * shows a grey label on the left and its value right-aligned. RefundInfoNoRow shows the refund
 * number with a tappable 复制 action, but that tap only calls onCopied; copyRefundNo does the
 * clipboard write and toast, so a caller must pass it in.
 */
package com.telrelia.app.ui.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.AppToast

/**
 * Top alignment keeps the label on the first line when a long value wraps onto several lines.
 */
@Composable
private fun RefundInfoKv(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF222222)
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label, fontSize = 14.sp, color = Color(0xFFBBBBBB))
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the value all width left after the label and the 16dp gap, and End
        // alignment pushes its text to the right edge.
        Text(
            text = value,
            fontSize = 14.sp,
            color = valueColor,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End
        )
    }
}

/** 退款编号行：标签 / 单号 / 竖线 / 复制 */
@Composable
private fun RefundInfoNoRow(refundNo: String, onCopied: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "退款编号", fontSize = 14.sp, color = Color(0xFFBBBBBB))
        // The weighted spacer takes the free width, so the number, divider and 复制 sit together at
        // the right end.
        Spacer(Modifier.weight(1f))
        Text(text = refundNo, fontSize = 14.sp, color = Color(0xFF222222))
        Text(text = "  |  ", fontSize = 14.sp, color = Color(0xFFDDDDDD))
        Text(
            text = "复制",
            fontSize = 14.sp,
            color = Color(0xFF222222),
            modifier = Modifier.clickable { onCopied() }
        )
    }
}

/**
 * Needs a Context only to look up the clipboard service.
 */
private fun copyRefundNo(context: Context, refundNo: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip is labelled 退款编号, the same text as the row label, and the toast appears only after
    // the clip is set.
    clipboard.setPrimaryClip(ClipData.newPlainText("退款编号", refundNo))
    AppToast.show("已复制")
}
