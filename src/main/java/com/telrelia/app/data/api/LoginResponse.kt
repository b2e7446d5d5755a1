/*
 * Decoded login reply; access_token is required, other fields default to null, userInfo stays raw
 * JSON.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class LoginResponse(
    val access_token: String,
    val refresh_token: String? = null,
    val expires_in: Int? = null,
    val refresh_expires_in: Int? = null,
    val userInfo: JsonElement? = null
)
