/*
 * Holds one decoded user profile page and its listed items.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only profile is required; sinceId also accepts the key since_id.
 */
@Serializable
data class UserProfilePageData(
    val profile: UserProfileData,
    val is_favor: Int = 0,
    val items: List<IndexInformationItem> = emptyList(),
    @JsonNames("since_id")
    val sinceId: String = "-1"
)
