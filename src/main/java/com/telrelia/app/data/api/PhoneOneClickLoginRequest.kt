/*
 * Request body for one-click phone login; the snake_case property names become the JSON keys.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PhoneOneClickLoginRequest(
    val access_token: String,
    val user_id: Int? = null,
)
