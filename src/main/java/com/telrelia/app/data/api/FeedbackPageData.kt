/*
 * Serializable page of feedback items; missing fields default to page 1, size 20, empty items.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackPageData(
    val page: Int = 1,
    val size: Int = 20,
    val total: Int = 0,
    val items: List<FeedbackItem> = emptyList(),
)
