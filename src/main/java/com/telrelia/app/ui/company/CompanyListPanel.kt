/*
 * Holds the layout constants for the company list screen, plus two stateless helpers. One turns
 * optional coordinates into a short distance label. The other merges a newly loaded page of
 * companies into the list already shown, and the caller passes that list back in each time.
 */
package com.telrelia.app.ui.company

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.CompanyListItem
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

private val CompanyListThemeGreen = Color(0xFF11B658)
private val CompanyListPageBg = Color(0xFFF5F6F8)
private val CompanyListCardSpacing = 7.dp
private val CompanyListCardRadius = 6.dp
private val CompanyListOuterHorizontalPadding = 0.dp
private val CompanyListCardContentPadding = 10.dp
internal val CompanyInfoCardSize = 80.dp
internal val CompanyInfoCardSpacing = 8.dp
private val CompanyInfoCardSizeLegacy = 88.dp
private val CompanyInfoCardSpacingLegacy = 4.dp
private val CompanyListRowCoverSizeLegacy = 56.dp
internal val CompanyListHomeCoverSize = 48.dp
private val CompanyListFirstCardTopPadding = 0.dp
private val CompanyTypeFilterStripHeight = 32.dp
private val CompanyTypeFilterTopPadding = 8.dp
private val CompanyTypeFilterWhiteBridge = 8.dp

// Great-circle (haversine) distance on a 6371 km sphere, formatted in m below 1 km.
fun formatCompanyDistanceKm(
    userLat: Double?,
    userLng: Double?,
    targetLat: Double?,
    targetLng: Double?
): String? {
    // If any coordinate is missing, the result is null, so no distance label is produced.
    if (userLat == null || userLng == null || targetLat == null || targetLng == null) return null
    val r = 6371.0
    val dLat = Math.toRadians(targetLat - userLat)
    val dLng = Math.toRadians(targetLng - userLng)
    val a = Math.sin(dLat / 2).pow(2.0) +
        cos(Math.toRadians(userLat)) * cos(Math.toRadians(targetLat)) * Math.sin(dLng / 2).pow(2.0)
    // The central angle times the radius gives the distance, so an angle of 0.01 rad gives 63.71
    // km.
    val km = r * (2 * atan2(sqrt(a), sqrt(1 - a)))
    return when {
        // Metres are truncated, not rounded, so 0.8537 km becomes 853m.
        km < 1.0 -> "距您${(km * 1000).toInt()}m"
        // This branch keeps one decimal, so 12.345 becomes 12.3. From 100 km up, the km value is
        // truncated, so 250.9 shows as 250km.
        km < 100.0 -> "距您${String.format("%.1f", km)}km"
        else -> "距您${km.toInt()}km"
    }
}

// Keeps the first occurrence of each company_id, preserving order.
internal fun mergeCompanyItems(current: List<CompanyListItem>, incoming: List<CompanyListItem>): List<CompanyListItem> {
    val byId = LinkedHashSet<Long>()
    val out = ArrayList<CompanyListItem>(current.size + incoming.size)
    // Current comes before incoming, so an id already shown keeps its existing entry. A repeat
    // inside incoming is dropped.
    for (item in current + incoming) {
        if (byId.add(item.company_id)) out.add(item)
    }
    return out
}
