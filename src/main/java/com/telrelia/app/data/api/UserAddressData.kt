/*
 * One saved shipping address. full_address is the region plus the detail line, and snapshot is the
 * one-line text put into an order's address; every field has a default.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserAddressData(
    val address_id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val detail: String = "",
    val full_address: String = "",
    val snapshot: String = "",
    val is_default: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
