/*
 * Serializable body naming one favorite target: favorite_type 0 info, 1 company, 2 user, and the
 * target's id.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteBody(
    val favorite_type: Int,
    val item_id: Int,
)
