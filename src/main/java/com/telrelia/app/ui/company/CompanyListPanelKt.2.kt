/*
 * Draws one selectable list row: a full-width clickable box holding the label, followed by a thin
 * divider, with the selected flag switching the background tint, text color and weight together.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RegionSheetRow(
    label: String,
    selected: Boolean,
    primary: Color,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding, so the tint and touch area span the whole
    // padded row rather than only the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFFEAF9F2) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Selected text takes the caller's primary color and SemiBold; unselected text stays fixed
        // gray and Normal.
        Text(
            label,
            color = if (selected) primary else Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
    // Emitted as a sibling after the Box, so the parent layout decides where it sits.
    HorizontalDivider(color = Color(0xFFF0F2F6))
}
