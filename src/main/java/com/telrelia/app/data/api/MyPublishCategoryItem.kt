/*
 * Serializable category record; missing fields decode as 0 and an empty string.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MyPublishCategoryItem(
    val category_id: Int = 0,
    val category_name: String = "",
)
