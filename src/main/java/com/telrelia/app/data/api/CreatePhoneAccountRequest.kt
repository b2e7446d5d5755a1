/*
 * Serializable request body for creating a new account under a verified phone number.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatePhoneAccountRequest(
    val phone: String,
    val code: String,
    val username: String,
)
