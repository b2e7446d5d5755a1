/*
 * Models the index page payload; defaults let decoding succeed when any key is absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * ads stays a raw JsonObject, so its contents go unchecked on decoding.
 */
@Serializable
data class IndexPageData(
    val me: IndexHeaderUser? = null,
    val categories: List<IndexCategory> = emptyList(),
    val information: IndexInformationBlock? = null,
    val ads: JsonObject? = null
)
