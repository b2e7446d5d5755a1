/*
 * Serializable address payload; both fields have defaults, so either may be omitted when decoding.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderConfirmBody(
    val address: String? = null,
    val address_id: Long = 0,
)
