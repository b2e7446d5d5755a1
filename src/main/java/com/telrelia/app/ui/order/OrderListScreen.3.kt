/*
 * Draws the top bar of an order list: a back button, a search field that only displays the current
 * keyword, and a bill shortcut, laid out left to right in one Row. The field cannot be edited
 * here; taps go to onSearchClick, and the keyword is owned by the caller. The caller must update
 * keyword after onClearClick, or the clear button stays visible. The middle field takes all
 * leftover width through weight, so the back and bill parts keep their own sizes.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.R
import com.telrelia.app.ui.components.AppBackIcon
import com.telrelia.app.ui.components.SearchKeywordClearButton

/**
 * Shared by the search field's fill and its 1dp border.
 */
private val InputBg = Color(0xFFF7F9FC)
private val InputBorder = Color(0xFFDBE1EA)

@Composable
private fun OrderListSearchBar(
    keyword: String,
    onSearchClick: () -> Unit,
    onClearClick: () -> Unit,
    onBillClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    // statusBarsPadding keeps the bar below the system status bar. Start padding is zero because
    // the back Box adds its own 12dp inset inside its click area, so that whole edge is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 0.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // padding comes after clickable, so the inset still counts as touch area. The 48dp minimum
        // height gives a taller tap target than the icon itself.
        Box(
            modifier = Modifier
                .clickable(onClick = onBackClick)
                .sizeIn(minWidth = 32.dp, minHeight = 48.dp)
                .padding(start = 12.dp, end = 6.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            AppBackIcon()
        }
        // clip comes before background and clickable, so both the fill and the press ripple follow
        // the 8dp corners. padding comes last, so the whole pill stays tappable.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(InputBg)
                .border(1.dp, InputBorder, RoundedCornerShape(8.dp))
                .clickable(onClick = onSearchClick)
                .padding(start = 10.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_search_home),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF94A3B8),
            )
            // Uses isNotBlank, while the clear button uses isNotEmpty. A keyword of "  " therefore
            // shows the placeholder text but still shows a clear button.
            val hasKeyword = keyword.isNotBlank()
            // weight(1f) with one line and an ellipsis lets a long keyword shrink, keeping the
            // clear button in view. The placeholder uses the same color as the search icon tint.
            Text(
                text = if (hasKeyword) keyword else "搜索订单",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp),
                color = if (hasKeyword) Color(0xFF1D232F) else Color(0xFF94A3B8),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            SearchKeywordClearButton(
                visible = keyword.isNotEmpty(),
                onClick = onClearClick,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        // Fixed at 36dp, the same height as the search field, so both line up in the centered row.
        Column(
            modifier = Modifier
                .padding(start = 8.dp, end = 2.dp)
                .height(36.dp)
                .widthIn(min = 32.dp)
                .clickable(onClick = onBillClick),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Color.Unspecified applies no tint, so the drawable keeps its own colors.
            Icon(
                painter = painterResource(R.drawable.ic_order_bill),
                contentDescription = "账单",
                modifier = Modifier
                    .width(26.dp)
                    .height(24.dp),
                tint = Color.Unspecified,
            )
            // A line height equal to the font size and no font padding keep the label close to
            // 10sp. This lets the 24dp icon and the label fit within the 36dp column.
            Text(
                "账单",
                color = Color(0xFF333333),
                fontSize = 10.sp,
                lineHeight = 10.sp,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}
