/*
 * Serializable request body carrying a phone number and an optional type, null by default.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SmsSendRequest(
    val phone: String,
    val type: String? = null
)
