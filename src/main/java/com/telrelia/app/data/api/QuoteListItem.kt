/*
 * Holds one quote-list entry that kotlinx.serialization decodes from a payload.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode without error, and p and zde stay null when
 * omitted.
 */
@Serializable
data class QuoteListItem(
    val price_futures_id: Int = 0,
    val sc: Int = 0,
    val name: String = "",
    val created_at: String = "",
    val created_date: String = "",
    val p: Double? = null,
    val zde: Double? = null,
)
