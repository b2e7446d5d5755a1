package com.telrelia.app.ui.location

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Title of the location picker
internal val `lambda$-870030196`: @Composable () -> Unit = {
    Text("选择位置", fontSize = 17.sp, fontWeight = FontWeight.Medium)
}

// Content of the cancel text button
internal val `lambda$-429221395`: @Composable RowScope.() -> Unit = {
    Text("取消", color = Color(0xFF333333), fontSize = 16.sp)
}
