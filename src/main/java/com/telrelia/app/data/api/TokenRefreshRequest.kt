/*
 * Serializable single-field body; the snake_case property name becomes the serialized key
 * unchanged.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TokenRefreshRequest(
    val refresh_token: String
)
