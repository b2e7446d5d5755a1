/*
 * Private serializable page of quote items plus a since_id cursor; missing keys decode as empty
 * values.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
private data class SearchQuoteBlock(
    val items: List<QuoteListItem> = emptyList(),
    val since_id: String = "",
)
