/*
 * Holds one info card's id, title, optional cover, type, optional price range and owner as a
 * serializable value.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from decoded input become zero, empty or null.
 */
@Serializable
data class ChatInfoCard(
    val info_id: Int = 0,
    val title: String = "",
    val cover_url: String? = null,
    val info_type: Int = 0,
    val price_min: Double? = null,
    val price_max: Double? = null,
    val owner_user_id: Int = 0,
)
