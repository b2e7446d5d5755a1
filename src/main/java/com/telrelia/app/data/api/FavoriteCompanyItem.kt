package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * 收藏企业列表项。
 */
@Serializable
data class FavoriteCompanyItem(
    val company_id: Int = 0,
    val company_name: String = "",
    val cover_url: String? = null,
    val address: String? = null,
    val verify_status: Int? = null,
    val favor_created_at: String? = null,
)
