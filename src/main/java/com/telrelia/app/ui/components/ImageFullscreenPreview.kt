/*
 * Supplies two white icons for a fullscreen image preview: a back icon built on AppBackIcon and a
 * delete icon, each with its own accessibility description.
 */
package com.telrelia.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun CloseBackIcon() {
    AppBackIcon(tint = Color.White, description = "关闭")
}

@Composable
private fun DeleteIcon() {
    Icon(
        Icons.Filled.Delete,
        contentDescription = "删除",
        tint = Color.White,
    )
}
