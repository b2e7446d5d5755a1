/*
 * Provides the text pieces of a location permission prompt, each with fixed font size, weight and
 * color: a semibold title, a message body with extra line height, and the confirm and cancel
 * button labels.
 */
/*
 * Shows a modal dialog that explains why location access is needed and offers a way into system
 * settings. The caller owns visibility and keeps any state; the dialog only reports choices
 * through onDismiss and onOpenSettings. It never closes itself, so it stays on screen until the
 * caller stops composing it. The body stacks three parts separated by fixed spacers: a notice that
 * access was refused, a list of what location is used for, and a highlighted instruction.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
private fun EnableLocationTitle() {
    Text(
        "开启定位",
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFF1F2733),
    )
}

@Composable
private fun LocationPermissionMessage() {
    Text(
        "不开启定位权限，系统无法给您推荐最合适的宝贝哦~",
        fontSize = 15.sp,
        color = Color(0xFF666666),
        lineHeight = 22.sp,
    )
}

/**
 * The RowScope receiver means these labels can only be called inside a Row, such as a Material
 * button's content slot.
 */
@Composable
private fun RowScope.ConfirmButtonText() {
    Text(
        "去开启",
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun RowScope.CancelButtonText() {
    Text(
        "取消",
        fontSize = 15.sp,
        color = Color(0xFF666666),
    )
}

/**
 * 定位权限被拒绝时的引导弹窗
 *
 * 当用户拒绝定位权限时显示，告知用户无法获取位置信息，
 * 并展示软件相关权限说明，引导用户前往系统设置开启。
 */
@Composable
fun LocationPermissionDialog(
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // onDismissRequest reuses onDismiss, so a back press or a tap outside (both enabled in
    // properties below) acts the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onOpenSettings,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                // Only this button calls onOpenSettings; whether the dialog also closes depends on
                // what the caller does in that callback.
                Text("前往设置")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text(
                text = "开启定位权限",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                Text(
                    text = "定位权限被拒绝，无法为你提供会员期间的上门服务",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The 12dp spacers separate sections, while the 6dp one below keeps the purpose
                // heading close to its list.
                Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))
                Text(
                    text = "本软件需要获取您的位置信息以提供以下服务：",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF666666),
                )
                Spacer(modifier = androidx.compose.ui.Modifier.height(6.dp))
                // The bullets are one Text with embedded newlines, so they wrap and style as a
                // single block.
                Text(
                    text = "• 自动识别所在城市，提供相应城市的远程清洗服务\n" +
                            "• 会员期间提供上门服务时的位置导航\n" +
                            "• 提升服务响应速度和匹配精度",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF666666),
                )
                Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))
                // Accent colour and medium weight set this instruction apart from the grey
                // explanatory text above it.
                Text(
                    text = "• 点击底部「去授权」按钮，系统将同时弹出精确定位和模糊定位两个权限请求弹窗\n" +
                            "• 请务必点击系统弹窗中的「允许」按钮，否则定位功能将无法正常使用",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFE8B84B),
                    fontWeight = FontWeight.Medium,
                )
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),
    )
}
