/*
 * Serializable summary row for one refund: id, amount and display status text.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeRefundListItem(
    val refund_id: Long = 0,
    val amount: Double = 0.0,
    val status_text: String = ""
)
