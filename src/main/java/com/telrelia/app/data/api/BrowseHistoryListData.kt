/*
 * Serializable list of browse history items with a since_id string; both default to empty when
 * missing.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BrowseHistoryListData(
    val items: List<BrowseHistoryItem> = emptyList(),
    val since_id: String = "",
)
