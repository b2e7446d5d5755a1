package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * 收藏企业列表的 data。
 */
@Serializable
data class FavoriteCompanyListData(
    val items: List<FavoriteCompanyItem> = emptyList(),
    val since_id: String = "",
)
