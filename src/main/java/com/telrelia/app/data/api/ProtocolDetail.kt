/*
 * Serializable protocol record whose fields default to null when JSON omits them.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProtocolDetail(
    val protocol_id: Int? = null,
    val title: String? = null,
    val content: String? = null
)
