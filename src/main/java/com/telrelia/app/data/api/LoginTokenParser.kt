/*
 * Extracts login tokens from untyped JSON rather than a fixed schema. parse returns null unless
 * access_token is a non-blank string, and fills missing refresh and expiry fields with an empty
 * string or zero. parseToken keeps only the access token.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object LoginTokenParser {
    fun parseToken(data: JsonElement?): String? = parse(data)?.accessToken

    fun parse(data: JsonElement?): ParsedLoginTokens? {
        // Arrays, primitives, JsonNull and a null argument all yield null.
        if (data !is JsonObject) return null
        val accessToken = data["access_token"]?.jsonPrimitive?.contentOrNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return null
        val refreshToken = data["refresh_token"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // Tries Int, then Long; a missing or non-numeric value gives 0.
        val expiresIn = data["expires_in"]?.jsonPrimitive?.intOrNull
            ?: data["expires_in"]?.jsonPrimitive?.longOrNull?.toInt()
            ?: 0
        val refreshExpiresIn = data["refresh_expires_in"]?.jsonPrimitive?.intOrNull
            ?: data["refresh_expires_in"]?.jsonPrimitive?.longOrNull?.toInt()
            ?: 0
        // Negative expiries are clamped, so -5 becomes 0.
        return ParsedLoginTokens(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresInSeconds = expiresIn.coerceAtLeast(0),
            refreshExpiresInSeconds = refreshExpiresIn.coerceAtLeast(0)
        )
    }
}
