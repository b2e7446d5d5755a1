/*
 * Lays out the label and value parts of two rows in a meta panel, each drawn inside a caller's Row
 * through RowScope. Each function splits its row into a label group that takes only its own width
 * and a weighted value group aligned to the end. A blank value is replaced by placeholder text in
 * a lighter color, and a sizeLevel above 1 gives compact two-line text. Both functions share the
 * two color constants below and keep no state of their own.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Placeholder color, used whenever the value is blank; isBlank is also true for whitespace-only
 * text such as "  ".
 */
private val Placeholder = Color(0xFFB7B7B7)
private val LabelColor = Color(0xFF222222)

// Content of the region row of the meta panel; a sizeLevel above 1 switches the value to compact two-line text.
@Composable
private fun RowScope.RegionMetaContent(
    sizeLevel: Int,
    value: String
) {
    Row(
        modifier = Modifier.wrapContentWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "\u5730\u533a",
            color = LabelColor,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // weight(1f) gives this group all the width left after the label, and Arrangement.End pushes
    // the value and chevron to the right edge.
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Example: sizeLevel 2 gives 13.sp text with 18.sp line height over up to two lines, while
        // 0 or 1 gives one 15.sp line.
        val compact = sizeLevel > 1
        // weight with fill = false lets a long value shrink and ellipsize so the chevron stays
        // visible, while a short value keeps only its own width.
        Text(
            text = if (value.isBlank()) "\u9009\u586b\uff0c\u6700\u591a10\u4e2a" else value,
            modifier = Modifier.weight(1f, fill = false),
            color = if (value.isBlank()) Placeholder else LabelColor,
            fontSize = if (compact) 13.sp else 15.sp,
            lineHeight = if (compact) 18.sp else 20.sp,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
            maxLines = if (compact) 2 else 1
        )
        Text(
            text = "\u203a",
            modifier = Modifier.padding(start = 4.dp),
            color = Color(0xFFB9B9B9),
            fontSize = 18.sp
        )
    }
}

// Content of the required category row of the meta panel; a sizeLevel above 1 switches the value to compact two-line text.
@Composable
private fun RowScope.CategoryMetaContent(
    sizeLevel: Int,
    value: String
) {
    Row(
        modifier = Modifier.wrapContentWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A red asterisk before the label marks this row as required.
        Text(
            "*",
            color = Color(0xFFE95757),
            fontSize = 19.sp
        )
        Text(
            "\u7c7b\u76ee",
            color = LabelColor,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val compact = sizeLevel > 1
        // Same layout as the region value; only the placeholder text differs.
        Text(
            text = if (value.isBlank()) "\u8bf7\u9009\u62e9" else value,
            modifier = Modifier.weight(1f, fill = false),
            color = if (value.isBlank()) Placeholder else LabelColor,
            fontSize = if (compact) 13.sp else 15.sp,
            lineHeight = if (compact) 18.sp else 20.sp,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
            maxLines = if (compact) 2 else 1
        )
        Text(
            text = "\u203a",
            modifier = Modifier.padding(start = 4.dp),
            color = Color(0xFFB9B9B9),
            fontSize = 18.sp
        )
    }
}
