/*
 * Wraps refund list items for serialization; a missing list decodes as empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderRefundListData(
    val list: List<TradeRefundListItem> = emptyList(),
)
