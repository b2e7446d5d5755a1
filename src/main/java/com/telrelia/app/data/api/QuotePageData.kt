/*
 * Serializable page model holding grid and group lists plus id, grid_name and since_id strings;
 * every field has a default, so absent JSON keys decode as empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotePageData(
    val grids: List<QuoteGrid> = emptyList(),
    val id: String = "",
    @SerialName("grid_name") val grid_name: String = "",
    val groups: List<QuoteGroup> = emptyList(),
    @SerialName("since_id") val since_id: String = "",
)
