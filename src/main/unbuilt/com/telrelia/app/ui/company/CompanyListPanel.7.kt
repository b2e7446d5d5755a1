/*
 * Compose pieces for a company list screen: a chip bar for filtering by type, list rows,
 * fixed-height info and "more" cards, and a bottom sheet for picking a region. The composables
 * hold no selection state of their own. Callers pass in the current selection (a type index or a
 * region title) and get choices back through callbacks. The panel reads the selected region from
 * its view model. The region sheet reports a pick and then closes itself through the same dismiss
 * callback it gives the sheet.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.CompanyListInfoItem
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.ui.home.HorizontalListSwipeGuard
import com.telrelia.app.ui.home.horizontalListSwipeGuard

@Composable
private fun CompanyListPanel(
    listState: LazyListState,
    onRegionSelect: (String) -> Unit,
    onToggleCardExpanded: () -> Unit,
    onToggleCard: (String) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onHintClick: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CompanyListViewModel
) {
    // Reads the view model's selected region as Compose state, so the panel recomposes whenever
    // that value changes.
    val selectedRegion by viewModel.selectedRegion.collectAsState()

}

/**
 * Chips are matched to the selection by position, so a selectedIndex outside 0 until types.size
 * (for example -1) highlights no type chip. The leading label chip calls onClearType instead of
 * selecting an index.
 */
@Composable
private fun CompanyTypeFilterBar(
    types: List<String>,
    selectedIndex: Int,
    onTypeSelect: (Int) -> Unit,
    tag: Any?,
    label: String,
    onClearType: () -> Unit,
    guard: HorizontalListSwipeGuard,
) {
    // The swipe guard sits before the padding, so it covers the card's full outer bounds,
    // including the 10dp side margins.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalListSwipeGuard(guard)
            .padding(start = 10.dp, end = 10.dp, top = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // Padding comes before horizontalScroll, so the 12dp inset stays fixed while the chips
        // scroll sideways inside it when they are wider than the card.
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip precedes background and clickable, so both the fill and the ripple take the
            // pill shape. The 999dp radius is clamped to a full round end. The padding comes last,
            // so the touch area includes it.
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = TownWishMapColors.AccentHot,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TownWishMapColors.Chip)
                    .clickable(onClick = onClearType)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            )
            // Only the displayed text drops "企业". onTypeSelect still receives the index into the
            // unmodified list.
            types.forEachIndexed { index, type ->
                Text(
                    text = type.replace("企业", ""),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (selectedIndex == index) Color.White else Color.Black,
                    textDecoration = if (selectedIndex == index) TextDecoration.Underline else TextDecoration.None,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selectedIndex == index) TownWishMapColors.PrimaryPink else TownWishMapColors.Chip)
                        .clickable { onTypeSelect(index) }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                )
            }
        }
    }
}

@Composable
private fun CompanyListRow(
    item: CompanyListItem,
    active: Boolean,
    label: String,
    onSelect: () -> Unit,
    onToggleTownWish: () -> Unit,
    canAddToTownWish: Boolean,
    coerceTrailingOffset: (Float) -> Unit,
    swipeGuard: HorizontalListSwipeGuard,
    rowHeight: Dp,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    startPadding: Dp,
    endPadding: Dp,
) {
    // The shared swipe guard covers the row's full width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalListSwipeGuard(swipeGuard),
    ) {}
}

@Composable
private fun CompanyListInfoCard(
    info: CompanyListInfoItem,
    width: Dp,
    onClick: () -> Unit,
) {
    // Height is fixed at 80dp and the caller supplies the width, so several cards can be laid out
    // at one size.
    Card(
        modifier = Modifier.width(width).height(80.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = TownWishMapColors.SoftPurple),
    ) {}
}

@Composable
private fun CompanyListMoreCard(width: Dp, onClick: () -> Unit) {
    // Uses the same 80dp height as the info cards so the two kinds of card line up in a row.
    Card(modifier = Modifier.width(width).height(80.dp)) {}
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompanyRegionSheet(
    visible: Boolean,
    regions: List<RegionItem>,
    selectedRegion: String,
    onDismiss: () -> Unit,
    onRegionSelect: (String) -> Unit,
) {
    // The sheet is only composed while it is shown
    if (!visible) return
    // onDismissRequest covers a swipe down or a tap on the scrim. A region pick calls onDismiss
    // itself, because choosing an item does not close the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 24.dp),
        ) {
            Text(text = "地区", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Region column
                Column(modifier = Modifier.weight(1f)) {
                    // "不限" stands for no region and sends an empty string. It shows as selected
                    // whenever selectedRegion is blank, so a whitespace-only value also counts as
                    // unrestricted.
                    RegionSheetRow(title = "不限", selected = selectedRegion.isBlank(), color = TownWishMapColors.PanelBg) {
                        onRegionSelect("")
                        onDismiss()
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Selection is matched by title equality, so two regions with the same title
                    // would both show as selected and report the same string.
                    regions.forEach { region ->
                        RegionSheetRow(title = region.title, selected = selectedRegion == region.title, color = TownWishMapColors.SoftPurple) {
                            // The choice is reported before dismissing, so the caller has the new
                            // region by the time the sheet's visibility is cleared.
                            onRegionSelect(region.title)
                            onDismiss()
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun RegionSheetRow(
    title: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    // clip precedes background and clickable, so the fill and the press ripple both stay inside
    // the 14dp rounded shape. The fixed 46dp height keeps every row the same size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(color)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the title all the width left after the leading spacer, which pushes the
        // selection icon to the trailing edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = TownWishMapColors.PrimaryText,
            fontWeight = FontWeight.SemiBold,
        )
        // Only the selected row gets the chevron and its trailing 12dp spacer. Unselected rows let
        // the title run to the row's end.
        if (selected) {
            Icon(Icons.Filled.ChevronRight, contentDescription = "已选中", tint = TownWishMapColors.PrimaryText, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(12.dp))
        }
    }
}
