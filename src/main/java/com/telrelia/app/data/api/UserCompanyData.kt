/*
 * Holds one user's company record as decoded from JSON: identity, location, media, description,
 * supply and purchase lists, account name and verification status.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so keys missing from the payload decode to zero, empty text, type
 * 1 or null instead of failing; realname also accepts the key real_name when decoding, while
 * encoding writes realname.
 */
@Serializable
data class UserCompanyData(
    val company_id: Int = 0,
    val company_name: String = "",
    val company_type: Int = 1,
    val company_type_name: String? = null,
    val province: String? = null,
    val city: String? = null,
    val city_code: Long? = null,
    val district: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val cover_url: String? = null,
    val image_urls: List<String>? = null,
    val video_url: String? = null,
    val video_cover_url: String? = null,
    val desc: String? = null,
    val daily_recycle_amount: String? = null,
    val supply: String? = null,
    val purchase: String? = null,
    val supply_names: List<String>? = null,
    val purchase_names: List<String>? = null,
    val username: String? = null,
    @JsonNames("real_name") val realname: String? = null,
    val verify_status: Int? = null,
    val updated_at: String? = null,
)
