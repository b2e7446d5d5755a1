/*
 * Keeps composable slot lambdas as top-level values: a semibold 16sp title for adding an address
 * and a 20dp light-grey edit icon.
 */
package com.telrelia.app.ui.address

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val newAddressTitle: @Composable RowScope.() -> Unit = {
    Text("新增地址", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Has no RowScope receiver, unlike the title, so it fits slots that take a plain composable.
 */
internal val editAddressIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = "编辑", Modifier.size(20.dp), tint = Color(0xFFBBBBBB))
}
