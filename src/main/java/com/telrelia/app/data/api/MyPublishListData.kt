/*
 * Serializable page of published items with since_id; missing fields decode as empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MyPublishListData(
    val items: List<MyPublishItem> = emptyList(),
    val since_id: String = "",
)
