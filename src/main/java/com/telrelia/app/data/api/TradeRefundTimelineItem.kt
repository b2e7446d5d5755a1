/*
 * One entry of a refund's progress timeline: its type code (request, update, evidence, ...), title,
 * body text, images, the acting role (1 buyer, 2 seller, 3 customer service) and its time.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeRefundTimelineItem(
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val images: List<String> = emptyList(),
    val role: Int = 0,
    val at: String? = null,
)
