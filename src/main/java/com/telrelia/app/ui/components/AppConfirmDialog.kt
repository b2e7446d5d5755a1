/*
 * Draws a modal confirmation card in Compose with a title, an optional message, and a bottom row
 * holding cancel and confirm cells split by hairlines. The dialog never closes itself: it stays up
 * while it is composed, so the caller must hide it in its callbacks. Back presses, outside taps
 * and the cancel cell all call onDismiss, while only the confirm cell calls onConfirm. The palette
 * below is private, so callers reach the red confirm color only through the default argument.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val DialogTitle = Color(0xFF1D232F)
private val DialogBody = Color(0xFF666666)
private val DialogLine = Color(0xFFE5E5E5)
private val DialogConfirmRed = Color(0xFFE54545)

/**
 * 统一确认弹窗：白底、标题 + 正文、底部「取消」「确认」两按钮一行排列
 */
@Composable
fun AppConfirmDialog(
    title: String,
    message: String = "",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "确定",
    cancelText: String = "取消",
    confirmColor: Color = DialogConfirmRed,
    confirmEnabled: Boolean = true,
    messageTextAlign: TextAlign = TextAlign.Center
) {
    // Turning off usePlatformDefaultWidth removes the platform's width cap, so the card's width
    // comes from the Column's own modifiers.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Padding comes before fillMaxWidth, clip and background, so the 48.dp side margins stay
        // transparent and only the inset area is white with rounded corners.
        Column(
            modifier = Modifier
                .padding(horizontal = 48.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(28.dp))
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = DialogTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // An empty or whitespace-only message skips both the 12.dp spacer and the text,
            // leaving the title directly above the 24.dp gap.
            if (message.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = message,
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .fillMaxWidth(),
                    color = DialogBody,
                    fontSize = 17.sp,
                    lineHeight = 26.sp,
                    textAlign = messageTextAlign
                )
            }
            Spacer(Modifier.height(24.dp))
            // 底部横线 + 两按钮 一行排列
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(DialogLine))
            // Both button cells use weight(1f), so they split the width left after the 0.5.dp
            // divider. On a 300.dp-wide card, each cell is 149.75.dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 左：取消
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) {
                    // The cancel cell has no enabled flag, so dismissing always works. It reuses
                    // the title color.
                    Text(text = cancelText, color = DialogTitle, fontSize = 17.sp)
                }
                // 中间分割线
                Box(
                    modifier = Modifier
                        .width(0.5.dp)
                        .height(50.dp)
                        .background(DialogLine)
                )
                // 右：确认
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .clickable(enabled = confirmEnabled, onClick = onConfirm),
                    contentAlignment = Alignment.Center
                ) {
                    // When confirmEnabled is false, the clickable ignores taps and the label is
                    // drawn at 40% alpha of confirmColor. This shows the disabled state without a
                    // separate color parameter.
                    Text(
                        text = confirmText,
                        color = if (confirmEnabled) confirmColor else confirmColor.copy(alpha = 0.4f),
                        fontSize = 17.sp
                    )
                }
            }
        }
    }
}
