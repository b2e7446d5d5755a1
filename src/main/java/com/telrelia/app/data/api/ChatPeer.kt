/*
 * Serializable chat participant; absent fields decode as user_id 0, empty username and null
 * avatar.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatPeer(
    val user_id: Int = 0,
    val username: String = "",
    val avatar: String? = null
)
