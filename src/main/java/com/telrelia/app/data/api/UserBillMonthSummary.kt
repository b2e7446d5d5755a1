/*
 * One month's income and expense totals; missing JSON fields default to zero.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserBillMonthSummary(
    val year_month: String = "",
    val income: Double = 0.0,
    val expense: Double = 0.0
)
