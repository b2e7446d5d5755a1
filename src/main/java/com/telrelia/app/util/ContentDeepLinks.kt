/*
 * Finds the first valid link of the form [label](kind:id) in free text. firstLink walks the regex
 * matches in order and lowercases each kind. It keeps the first match whose id passes that kind's
 * check. parseRefundLinkId is the refund check and also splits a refund id into two numbers.
 */
package com.telrelia.app.util

import java.util.Locale

object ContentDeepLinks {
    /**
     * The label may not contain brackets, the id ends at ')' or whitespace, and the kind ignores
     * case.
     */
    private val LinkRegex = Regex(
        """\[([^\[\]]+)]\((info|company|feedback|order|refund|publish|protocol|customer_service):([^)\s]+)\)""",
        RegexOption.IGNORE_CASE
    )

    fun firstLink(raw: String?): ContentDeepLink? {
        val text = raw?.trim().orEmpty()
        // Text without '[' cannot match, so the scan is skipped.
        if (text.isEmpty() || !text.contains('[')) return null
        return LinkRegex.findAll(text)
            .mapNotNull { match ->
                val type = match.groupValues[2].lowercase(Locale.ROOT)
                val id = match.groupValues[3].trim()
                if (id.isBlank()) return@mapNotNull null
                when (type) {
                    "info", "company", "feedback", "order", "protocol" -> {
                        // These kinds need a positive Long, so "0" or "-5" is dropped and the next
                        // match is tried.
                        if (id.toLongOrNull()?.takeIf { it > 0L } == null) return@mapNotNull null
                        ContentDeepLink(type, id)
                    }
                    "refund" -> {
                        if (parseRefundLinkId(id) == null) return@mapNotNull null
                        ContentDeepLink(type, id)
                    }
                    "publish", "customer_service" -> ContentDeepLink(type, id)
                    else -> null
                }
            }
            .firstOrNull()
    }

    // Accepts a bare positive id, or two positive ids separated by '/' or ':'.
    fun parseRefundLinkId(id: String): Pair<Long, Long>? {
        val value = id.trim()
        if (value.isEmpty()) return null
        val legacyOrderId = value.toLongOrNull()?.takeIf { it > 0L }
        // A single number such as "42" gives 0 to 42, with 0 in the company slot.
        if (legacyOrderId != null) return 0L to legacyOrderId
        // "7 / 42" gives 7 to 42. Empty pieces are dropped and pieces after the second are
        // ignored.
        val parts = value.split('/', ':').mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        if (parts.size < 2) return null
        val companyId = parts[0].toLongOrNull()?.takeIf { it > 0L } ?: return null
        val orderId = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
        return companyId to orderId
    }
}
