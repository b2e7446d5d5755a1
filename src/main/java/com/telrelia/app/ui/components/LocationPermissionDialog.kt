/*
 * Provides the text pieces of a location permission prompt, each with fixed font size, weight and
 * color: a semibold title, a message body with extra line height, and the confirm and cancel
 * button labels.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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
