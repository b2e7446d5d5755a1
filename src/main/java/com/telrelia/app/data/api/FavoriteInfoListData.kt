/*
 * Serializable list of FavoriteInfoItem plus since_id; absent JSON keys decode to defaults.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteInfoListData(
    val items: List<FavoriteInfoItem> = emptyList(),
    val since_id: String = "",
)
