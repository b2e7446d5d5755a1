/*
 * Deserializable list of FavoriteUserItem entries plus a since_id string; absent fields decode as
 * empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteUserListData(
    val items: List<FavoriteUserItem> = emptyList(),
    val since_id: String = "",
)
