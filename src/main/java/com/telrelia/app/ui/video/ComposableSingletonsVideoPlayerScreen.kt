/*
 * Holds one composable lambda that draws a white 24 dp close icon, kept as a top-level value so
 * every caller shares the same instance.
 */
package com.telrelia.app.ui.video

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(24.dp), tint = Color.White) }
