package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

// A node in a category tree; children default to an empty list.
@Serializable
data class CategoryNode(
    val category_id: Int,
    val category_name: String,
    val children: List<CategoryNode> = emptyList(),
)
