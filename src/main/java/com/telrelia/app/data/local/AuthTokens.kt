/*
 * An access token with an optional refresh token and expiry, which default to empty and zero.
 */
package com.telrelia.app.data.local

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String = "",
    val accessExpiresAtMillis: Long = 0L,
)
