/*
 * Serializable request body that sends one code string when binding a payee.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserPayeeWechatBindBody(
    val code: String
)
