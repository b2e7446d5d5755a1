/*
 * Renders a refund progress timeline for an order and hands each row to RefundTimelineRow with its
 * position, an optional label and a color. A single remembered boolean decides how many rows are
 * shown and which of two toggle controls appears, so the two controls never show together.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundTimelineItem

// Refund progress section: a timeline of rows with an expand or collapse control when the list is long.
@Composable
private fun RefundProgressSection(
    data: TradeOrderData,
    list: List<TradeRefundTimelineItem>,
    agreedText: String = "",
    agreedColor: Long
) {
    // Starts collapsed and is kept across recompositions only while this section stays in
    // composition.
    var expanded by remember { mutableStateOf(false) }
    val shouldCollapse = list.size > 2
    // True in the collapsed state of a long list: with 5 items it shows 2 rows plus the fade
    // overlay, while with 2 items both rows show and no control appears.
    val isExpanded = shouldCollapse && !expanded
    val displayedItems = if (isExpanded) list.take(2) else list
    val hasUpdateType = list.any { it.type.equals("update", true) }
    // This match is case-sensitive, unlike the update check above, and gives -1 when there is no
    // match, so then no row gets the label.
    val requestIndex = list.indexOfFirst { it.type == "request" }
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            displayedItems.forEachIndexed { index, item ->
                val isFirst = index == 0
                // Measured against the displayed list, so when collapsed the second row is drawn
                // as the last one.
                val isLast = index == displayedItems.lastIndex
                // The agreed label goes only on the first request row, and only when no update
                // entry exists anywhere in the full list, even in a hidden row.
                val isAt = !hasUpdateType && index == requestIndex
                val rowLabel = if (isAt) agreedText else ""
                RefundTimelineRow(data, item, isFirst, isLast, rowLabel, agreedColor)
            }
            // 展开后(未折叠): 显示收起按钮
            if (shouldCollapse && expanded) {
                // Tapping anywhere on this full-width strip collapses the list back to two rows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = false }
                        .padding(top = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.KeyboardArrowUp, contentDescription = "收起",
                        modifier = Modifier.size(28.dp),
                        tint = Color(0xFFB0B0B0)
                    )
                }
            }
        }
        // 超过2条且折叠时: 半透明渐变遮罩 + 底部展开按钮
        if (isExpanded) {
            // Drawn after the Column inside the outer Box, so it lies over the bottom of the last
            // visible row and fades it toward white; tapping it expands the list.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.White.copy(alpha = 0f),
                            0.35f to Color.White.copy(alpha = 0.4f),
                            1f to Color.White.copy(alpha = 0.88f)
                        )
                    )
                    .clickable { expanded = true },
                contentAlignment = Alignment.BottomCenter
            ) {
                Icon(
                    Icons.Default.KeyboardArrowDown, contentDescription = "展开",
                    modifier = Modifier.size(28.dp),
                    tint = Color(0xFFB0B0B0)
                )
            }
        }
    }
}
