/*
 * Holds one company record decoded with kotlinx.serialization, including media links, supply and
 * purchase name lists, verify status and owning user fields.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent: the two counts fall
 * back to 0 and the nullable fields to null.
 */
@Serializable
data class CompanyData(
    val company_id: Int = 0,
    val company_name: String = "",
    val company_type_name: String? = null,
    val address: String? = null,
    val cover_url: String? = null,
    val image_urls: List<String>? = null,
    val video_url: String? = null,
    val video_cover_url: String? = null,
    val desc: String? = null,
    val daily_recycle_amount: String? = null,
    val supply_names: List<String>? = null,
    val purchase_names: List<String>? = null,
    val verify_status: Int? = null,
    val completed_order_count: Int = 0,
    val user_id: Int? = null,
    val username: String? = null,
    val realname: String? = null
)
