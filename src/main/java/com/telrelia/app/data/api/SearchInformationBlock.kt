/*
 * File-private serializable block of IndexInformationItem entries plus since_id; missing keys take
 * defaults.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
private data class SearchInformationBlock(
    val items: List<IndexInformationItem> = emptyList(),
    val since_id: String = "",
)
