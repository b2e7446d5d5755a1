/*
 * Serializable list of information items plus since_id; missing fields decode to empty defaults.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IndexInformationBlock(
    val items: List<IndexInformationItem> = emptyList(),
    val since_id: String = "",
)
