/*
 * Converts parsed login tokens into stored auth tokens with an absolute expiry time.
 */
package com.telrelia.app.data.api

import com.telrelia.app.data.local.AuthTokens

fun ParsedLoginTokens.toAuthTokens(
    nowMillis: Long = System.currentTimeMillis(),
): AuthTokens = AuthTokens(
    accessToken = accessToken,
    refreshToken = refreshToken,
    expiresAtMs = if (expiresInSeconds > 0) nowMillis + expiresInSeconds * 1_000L else 0L,
)
