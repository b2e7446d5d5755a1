/*
 * Serializable user record; absent JSON keys take defaults, so nullable fields become null rather
 * than failing decoding.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteUserItem(
    val user_id: Int = 0,
    val username: String = "",
    val avatar: String? = null,
    val phone: String? = null,
    val job_title: Int? = null,
    val favor_created_at: String? = null,
)
