/*
 * Serializable request holding access_token and openid, both required since neither has a default.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QQLoginRequest(
    val access_token: String,
    val openid: String,
)
