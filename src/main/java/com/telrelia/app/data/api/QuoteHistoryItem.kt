package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * 历史行情项。
 */
@Serializable
data class QuoteHistoryItem(
    val created_at: String = "",
    val p: Double? = null,
    val zdf: Double? = null,
    val zde: Double? = null
)
