/*
 * A titled list of refund reason strings, empty when fields are absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundReasonGroup(
    val title: String = "",
    val items: List<String> = emptyList(),
)
