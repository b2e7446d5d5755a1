/*
 * Holds one snapshot of a loaded home feed: its items, the sinceId and hasMore paging values,
 * categories, header avatar and ads.
 */
package com.telrelia.app.ui.home

import com.telrelia.app.data.api.IndexCategory
import com.telrelia.app.data.api.IndexHomeAds
import com.telrelia.app.data.api.IndexInformationItem

internal data class FeedCache(
    val items: List<IndexInformationItem>,
    val sinceId: String,
    val hasMore: Boolean,
    val categories: List<IndexCategory>,
    val headerAvatar: String?,
    val indexAds: IndexHomeAds,
)
