/*
 * Draws the company row of a publish form inside a caller's Row. A fixed label sits on the left.
 * The rest of the width holds the company name, right-aligned, with an optional chevron after it.
 * A blank name is replaced by placeholder text in the lighter placeholder color.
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

private val Placeholder = Color(0xFFB7B7B7)
private val LabelColor = Color(0xFF222222)

@Composable
private fun RowScope.PublishMetaRowContent(
    companyName: String,
    showChevron: Boolean
) {
    Row(
        modifier = Modifier
            .wrapContentWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "发布企业",
            color = LabelColor,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // Weight 1f gives this Row all the width the label leaves, so the name is pushed to the far
    // edge. Because this is a RowScope extension, it must be called inside a parent Row.
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With fill = false, a short name stays narrow. A long name shrinks to the space beside
        // the chevron and ends in an ellipsis on one line.
        Text(
            text = companyName.ifBlank { "未加入企业" },
            modifier = Modifier.weight(1f, fill = false),
            color = if (companyName.isBlank()) Placeholder else LabelColor,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 20.sp,
            textAlign = TextAlign.End
        )
        if (showChevron) {
            Text(
                text = "›",
                modifier = Modifier.padding(start = 4.dp),
                color = Color(0xFFB9B9B9),
                fontSize = 18.sp
            )
        }
    }
}
