/*
 * Category record from the index payload; parent id and priority default to zero.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IndexCategory(
    val id: Int,
    val category_pid: Int = 0,
    val name: String,
    val priority: Int = 0,
)
