/*
 * Generic response wrapper holding a status code plus optional message and payload.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
    val status: Int,
    val message: String? = null,
    val data: T? = null,
)
