/*
 * Holds one bill record (amount, direction, channel, status and their display texts) that
 * kotlinx.serialization decodes from serialized data.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes; an absent cover_url or
 * occurred_at stays null rather than becoming empty.
 */
@Serializable
data class UserBillItem(
    val fund_id: Long = 0,
    val order_id: Long = 0,
    val order_no: Long = 0,
    val direction: String = "",
    val kind: Int = 0,
    val type_text: String = "",
    val title: String = "",
    val cover_url: String? = null,
    val amount: Double = 0.0,
    val channel: String = "",
    val channel_text: String = "",
    val status: Int = 0,
    val status_text: String = "",
    val occurred_at: String? = null,
)
