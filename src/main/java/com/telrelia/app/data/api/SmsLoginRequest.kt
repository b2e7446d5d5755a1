/*
 * Serializable request body pairing a phone number with its code; user_id defaults to null.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SmsLoginRequest(
    val phone: String,
    val code: String,
    val user_id: Int? = null
)
