/*
 * Holds one immutable snapshot of the company list screen: loading flags, items with sinceId and
 * hasMore, type and region filters, user location, error and pending favorite ids. regionLabel
 * trims activeRegionName, so null or "  " both show 全国.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.data.api.ProfileOption
import com.telrelia.app.data.api.RegionItem

/**
 * Defaults start with loading and hasMore true, so a new state shows the first load as pending.
 */
data class CompanyListUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val items: List<CompanyListItem> = emptyList(),
    val sinceId: String = "",
    val hasMore: Boolean = true,
    val typeOptions: List<ProfileOption> = emptyList(),
    // 选中的类型 id。
    val activeTypeId: Int? = null,
    val regions: List<RegionItem> = emptyList(),
    // 选中的地区名；null = 「全国」。
    val activeRegionName: String? = null,
    val userLatitude: Double? = null,
    val userLongitude: Double? = null,
    val locationPermissionGranted: Boolean = false,
    // 错误消息。
    val error: String? = null,
    // 收藏切换中的企业 id。
    val favoriteUpdatingIds: Set<Int> = emptySet(),
) {
    /** 区域筛选按钮文案：未选地区或为空白时显示「全国」。*/
    val regionLabel: String
        get() = activeRegionName?.trim().takeUnless { it.isNullOrBlank() } ?: "全国"
}
