/*
 * Holds decoded IndexInformationItem entries and since_id; missing fields decode as empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class InfoListData(
    val items: List<IndexInformationItem> = emptyList(),
    val since_id: String = "",
)
