/*
 * Describes an item being prepared for a trade order, decoded with kotlinx.serialization; missing
 * keys fall back to the defaults given.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Property names serve as JSON keys unchanged.
 */
@Serializable
data class TradeOrderPrepareData(
    val info_id: Int = 0,
    val info_type: Int = 0,
    val title: String = "",
    val cover_url: String? = null,
    val price_min: Double? = null,
    val price_max: Double? = null,
    val quantity: Double? = null,
    val owner_is_seller: Boolean = true,
    val my_role: String = "",
    val peer: TradeOrderPeer? = null,
)
