/*
 * Quote history screen state, starting as loading with a one-month range and no data.
 */
package com.telrelia.app.ui.quote

import com.telrelia.app.data.api.QuoteHistoryData

data class QuoteHistoryUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val detail: QuoteHistoryData? = null,
    val activeMonths: Int = 1,
)
