/*
 * Holds a company profile's name, type, location, coordinates, media links and trade details as
 * one serializable record.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any key still decodes, and the snake_case
 * names are used as the keys.
 */
@Serializable
data class ProfileCompanyPayload(
    val company_name: String? = null,
    val company_type: Int? = null,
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
)
