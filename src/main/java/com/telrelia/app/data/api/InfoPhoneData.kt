/*
 * Pairs a required user_id with an optional phone, which decodes as null when absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class InfoPhoneData(
    val user_id: Int,
    val phone: String? = null,
)
