/*
 * Serializable payload that carries one required code string.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WeChatLoginRequest(
    val code: String
)
