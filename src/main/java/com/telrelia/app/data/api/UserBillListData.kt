/*
 * Holds one page of bill items, a more-pages flag and monthly totals.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserBillListData(
    val list: List<UserBillItem> = emptyList(),
    val has_more: Boolean = false,
    val months: List<UserBillMonthSummary> = emptyList()
)
