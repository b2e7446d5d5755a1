/*
 * Pairs refund reason text with media URLs; displayText is recomputed on every read.
 */
package com.telrelia.app.ui.order

data class PackedRefundReason(
    val text: String,
    val mediaUrls: List<String>,
) {
    val displayText: String get() = formatPackedRefundReasonDisplay(text)
}
