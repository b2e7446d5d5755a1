/*
 * Shows a full-height modal bottom sheet for picking a region by name, with a first row that
 * clears the choice and one row per region below it. It renders nothing while show is false, so
 * the caller alone decides when it appears. Choosing a row only calls onSelect; the close glyph
 * and the sheet's own dismiss both call onDismiss.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.RegionItem

/**
 * Accent colour passed to every row.
 */
private val CompanyListThemeGreen = Color(0xFF11B658)

// Region picker bottom sheet; the first row clears the selection by passing null.
@Composable
private fun CompanyRegionSheet(show: Boolean, regions: List<RegionItem>, selected: String?, onDismiss: () -> Unit, onSelect: (String?) -> Unit) {
    // Returning early drops the remembered sheet state, so each showing starts with fresh state.
    if (!show) return
    // Opens straight to full height instead of stopping halfway.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val accent = CompanyListThemeGreen
    val configuration = LocalConfiguration.current
    // On an 800dp-tall screen this gives 632dp; on a 500dp screen the 332dp result is raised to
    // 360dp.
    val sheetHeight = (configuration.screenHeightDp.dp - 168.dp).coerceAtLeast(360.dp)
    androidx.compose.material3.ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().height(sheetHeight)) {
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                Text("选择地区", color = Color(0xFF1F2633), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("×", modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp).clickable(onClick = onDismiss), color = Color(0xFF222222), fontSize = 28.sp)
            }
            HorizontalDivider(color = Color(0xFFF0F2F6))
            // weight(1f) gives the list all height left under the header, and the list scrolls
            // inside it.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                // Counts as selected when selected is null or blank.
                RegionSheetRow("全国", selected.isNullOrBlank(), accent) { onSelect(null) }
                // Matching is by exact name, so regions sharing a name all show as selected.
                regions.forEach { item -> RegionSheetRow(item.name, item.name == selected, accent) { onSelect(item.name) } }
            }
        }
    }
}
