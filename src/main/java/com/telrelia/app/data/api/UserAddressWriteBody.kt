/*
 * Serializable body for creating or updating a shipping address; coordinates are optional.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserAddressWriteBody(
    val name: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val detail: String,
    val is_default: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
