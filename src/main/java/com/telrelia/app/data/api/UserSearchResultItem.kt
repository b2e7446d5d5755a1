/*
 * Holds one decoded user search result.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any missing key still decodes.
 */
@Serializable
data class UserSearchResultItem(
    val user_id: Int = 0,
    val username: String = "",
    val phone_display: String? = null,
    val avatar: String? = null,
    val recent_chat: Boolean = false
)
