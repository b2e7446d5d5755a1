/*
 * Serializable publisher profile; every field has a default, so absent JSON keys still decode.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PublisherInfo(
    val user_id: Int = 0,
    val username: String = "",
    val avatar: String? = null,
    val phone: String? = null,
)
