/*
 * Login tokens with lifetimes in seconds; refresh fields default to empty or 0.
 */
package com.telrelia.app.data.api

data class ParsedLoginTokens(
    val accessToken: String,
    val refreshToken: String = "",
    val expiresInSeconds: Int = 0,
    val refreshExpiresInSeconds: Int = 0,
)
