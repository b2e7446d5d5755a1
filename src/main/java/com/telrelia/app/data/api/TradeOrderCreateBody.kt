/*
 * Describes a new trade order: listing, price, quantity, quality and delivery.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only info_id, price, quantity, quality and delivery_type lack defaults, so callers must always
 * supply them.
 */
@Serializable
data class TradeOrderCreateBody(
    val info_id: Int,
    val conversation_id: Long = 0,
    val peer_user_id: Int = 0,
    val price_type: Int = 0,
    val price: Double,
    val quantity: Double,
    val quality: String,
    val delivery_type: Int,
    val address: String? = null,
    val address_id: Long = 0,
)
