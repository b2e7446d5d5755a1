/*
 * Draws the filter bar above the company list. A scrolling row of company-type tabs sits beside a
 * grey rounded button that opens more filters, all on a white background. The bar holds no state:
 * the caller supplies the selected index and label, and taps come back through onSelectIndex and
 * onOpenFilters. One shared height constant keeps the tab strip and the button box the same
 * height, and a white spacer below extends the bar's background downward.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.ui.components.HorizontalCategoryTabStrip
import com.telrelia.app.ui.home.HorizontalListSwipeGuard

/**
 * This height sets both the tab strip's viewport and the button's box, so the two line up. The
 * 28dp button inside the 32dp box leaves 4dp of space below it.
 */
private val CompanyTypeFilterStripHeight = 32.dp
private val CompanyTypeFilterTopPadding = 8.dp
private val CompanyTypeFilterWhiteBridge = 8.dp

// Stable list key for a company row: its company id.
internal fun companyListItemKey(index: Int, item: CompanyListItem): Any = item.company_id

/**
 * scrollResetKey and listSwipeGuard are passed unchanged to HorizontalCategoryTabStrip. This
 * composable only arranges the strip and the button.
 */
@Composable
private fun CompanyTypeFilterBar(
    titles: List<String>,
    selectedIndex: Int,
    onSelectIndex: (Int) -> Unit,
    scrollResetKey: Any?,
    filterLabel: String,
    onOpenFilters: () -> Unit,
    listSwipeGuard: HorizontalListSwipeGuard,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = CompanyTypeFilterTopPadding),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the strip only the width left after the filter button box is
            // measured. Many titles scroll inside the strip instead of pushing the button off
            // screen.
            HorizontalCategoryTabStrip(
                titles = titles,
                selectedIndex = selectedIndex,
                onSelectIndex = onSelectIndex,
                modifier = Modifier.weight(1f),
                scrollResetKey = scrollResetKey,
                listSwipeGuard = listSwipeGuard,
                compact = true,
                tabViewportHeight = CompanyTypeFilterStripHeight,
            )
            // TopEnd alignment with 12dp end padding keeps the button flush right, at the top of
            // the box.
            Box(
                modifier = Modifier
                    .height(CompanyTypeFilterStripHeight)
                    .padding(end = 12.dp),
                contentAlignment = Alignment.TopEnd,
            ) {
                // clip comes before background and clickable, so the grey fill and the touch
                // ripple follow the 6dp corners. The padding comes after clickable, so the 8dp
                // sides are part of the tap area.
                Row(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFF3F4F6))
                        .clickable(onClick = onOpenFilters)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A long label stays on one line and ends in an ellipsis, so the button never
                    // grows past 28dp high.
                    Text(
                        text = filterLabel,
                        fontSize = 14.sp,
                        color = Color(0xFF333333),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF999999),
                    )
                }
            }
        }
        // This 8dp white strip sits below the tabs and the button and widens the bar's white
        // background down toward the list.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(CompanyTypeFilterWhiteBridge)
                .background(Color.White),
        )
    }
}
