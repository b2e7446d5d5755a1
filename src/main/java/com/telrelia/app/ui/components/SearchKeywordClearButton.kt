/*
 * Draws a small circular grey button with a centred white close icon that calls onClear when
 * tapped, and emits nothing at all when it is not visible.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val SearchClearBg = Color(0xFFD8D8D8)

/** 圆形灰底白叉的清除按钮，visible 为 false 时不显示 */
@Composable
fun SearchKeywordClearButton(
    visible: Boolean,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    iconSize: Dp = 10.dp,
) {
    // Returning before the Box means a hidden button takes no layout space rather than leaving an
    // empty slot.
    if (!visible) return
    // Clip comes before background and clickable so both the grey fill and the touch ripple stay
    // inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(SearchClearBg)
            .clickable(onClick = onClear),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "清除",
            modifier = Modifier.size(iconSize),
            tint = Color.White,
        )
    }
}
