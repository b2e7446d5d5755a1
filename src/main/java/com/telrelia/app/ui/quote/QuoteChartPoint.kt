/*
 * One chart point: a price paired with its date label text.
 */
package com.telrelia.app.ui.quote

internal data class QuoteChartPoint(val price: Double, val dateLabel: String)
