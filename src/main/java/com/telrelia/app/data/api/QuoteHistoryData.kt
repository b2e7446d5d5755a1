/*
 * Serializable record pairing an id, dm, name and month count with optional high, low and average
 * prices and a list of items.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are missing; the prices then stay
 * null.
 */
@Serializable
data class QuoteHistoryData(
    val price_futures_id: Int = 0,
    val dm: String = "",
    val name: String = "",
    val months: Int = 1,
    val p_high: Double? = null,
    val p_low: Double? = null,
    val p_avg: Double? = null,
    val items: List<QuoteHistoryItem> = emptyList()
)
