/*
 * Carries a user snapshot decoded through kotlinx.serialization.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only user_id must be present; missing fields take their defaults.
 */
@Serializable
data class UserSnapshotData(
    val user_id: Int,
    val username: String = "",
    val avatar: String? = null,
    val is_favor: Int = 0,
    val items: List<UserSnapshotInfoItem> = emptyList(),
)
