package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 行情分组 */
@Serializable
data class QuoteGroup(
    val sc_name: String = "",
    val sc: Int = 0,
    val list: List<QuoteListItem> = emptyList(),
)
