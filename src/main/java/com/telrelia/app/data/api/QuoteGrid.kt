package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 行情网格 */
@Serializable
data class QuoteGrid(
    val id: String = "",
    val name: String = "",
    val sc: Int? = null,
    val grid_id: Int? = null,
)
