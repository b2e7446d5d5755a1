package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 公司主体卡片 */
@Serializable
data class InfoDetailCompany(
    val company_id: Int,
    val company_name: String,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val cover_url: String? = null,
    val verify_status: Int? = null
)
