/*
 * Holds one stored login: its token, an optional refresh token, profile display text and last-use
 * time.
 */
package com.telrelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * Only id and token are required when decoding; every other field falls back to its default.
 */
@Serializable
data class SavedAccount(
    val id: String,
    val userId: Int = 0,
    val token: String,
    val refreshToken: String = "",
    val displayName: String = "",
    val subtitle: String = "",
    val avatarUrl: String = "",
    val lastUsedAt: Long = 0L,
)
