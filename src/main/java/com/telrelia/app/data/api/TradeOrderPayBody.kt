/*
 * Serializable body holding one channel string.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Channel has no default, so decoding without it throws.
 */
@Serializable
data class TradeOrderPayBody(
    val channel: String,
)
