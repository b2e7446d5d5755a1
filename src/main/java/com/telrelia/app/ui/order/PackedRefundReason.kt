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

/**
 * Splits a stored refund reason into its text and the media addresses packed after it, one per
 * line; a line counts as media when it is a bare http(s) address.
 */
fun parsePackedRefundReason(raw: String): PackedRefundReason {
    val lines = raw.lines()
    val media = lines.map { it.trim() }.filter { it.isPackedMediaLine() }
    val text = lines.filterNot { it.trim().isPackedMediaLine() }.joinToString("\n").trim()
    return PackedRefundReason(text = text, mediaUrls = media)
}

/** Packs the reason text and its media addresses into the single stored reason string. */
fun packRefundReason(text: String, mediaUrls: List<String> = emptyList()): String =
    (listOf(text.trim()) + mediaUrls.map { it.trim() }.filter { it.isNotEmpty() })
        .filter { it.isNotEmpty() }
        .joinToString("\n")

/** Display form of the packed text: trimmed lines, empty lines dropped. */
fun formatPackedRefundReasonDisplay(text: String): String =
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

private fun String.isPackedMediaLine(): Boolean =
    (startsWith("http://") || startsWith("https://")) && none { it.isWhitespace() }
