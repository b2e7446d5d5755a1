/*
 * Serializable body applying one favorite type to several item ids at once.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BatchFavoriteBody(
    val favorite_type: Int,
    val item_ids: List<Int>
)
