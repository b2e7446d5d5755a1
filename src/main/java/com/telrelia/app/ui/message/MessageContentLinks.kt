/*
 * Turns message text containing [label](type:id) markup into a Compose AnnotatedString and reads
 * link annotations back into MessageContentLink values. parseMessageContentLinks stores each valid
 * link as a "type:id" annotation under MessageLinkTag and styles it. parseMessageLinkAnnotation
 * splits that value again. Both call isValidMessageLink, so a link that is not shown as a link is
 * also never returned as one.
 */
package com.telrelia.app.ui.message

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import com.telrelia.app.util.ContentDeepLinks

/**
 * Tag under which every link span's "type:id" value is stored.
 */
const val MessageLinkTag = "msg_link"

/** [文案](type:id)，type 为 info / company / feedback / order / refund / company_invite / publish / protocol / customer_service */
private val MessageLinkRegex = Regex(
    """\[([^\[\]]+)\]\((info|company|feedback|order|refund|company_invite|publish|protocol|customer_service):([^)\s]+)\)""",
    RegexOption.IGNORE_CASE,
)

private val LinkStyle = SpanStyle(
    color = Color(0xFF11B658),
    textDecoration = TextDecoration.Underline,
)

/** 支持的链接类型 */
private val MessageLinkTypes = setOf(
    "info",
    "company",
    "feedback",
    "order",
    "refund",
    "company_invite",
    "publish",
    "protocol",
    "customer_service",
)

/** 将消息投影为可点击正文；非法链接只显示文案。 */
fun parseMessageContentLinks(raw: String): ParsedMessageContent {
    // Collapses runs of newlines, so "a\n\n\nb" becomes "a\nb".
    val text = raw.trim()
        .replace(Regex("""\n{2,}"""), "\n")
    if (text.isEmpty()) return ParsedMessageContent(AnnotatedString(""), hasLinks = false)
    // Without '[' the regex cannot match, so the text is returned unscanned.
    if (!text.contains('[')) return ParsedMessageContent(AnnotatedString(text), hasLinks = false)

    var offset = 0
    var hasLinks = false
    val annotatedString = buildAnnotatedString {
        // Matches come left to right without overlap, and offset marks where the last one ended so
        // the plain text between matches is copied.
        MessageLinkRegex.findAll(text).forEach { match ->
            if (match.range.first > offset) append(text.substring(offset, match.range.first))
            val label = match.groupValues[1]
            // The regex ignores case, so "Order" is lowercased to "order" to pass the type set.
            val type = match.groupValues[2].lowercase()
            val id = match.groupValues[3].trim()
            // An invalid link such as order:0 or order:abc keeps only its label, and the markup is
            // dropped.
            if (isValidMessageLink(type, id)) {
                hasLinks = true
                // The annotation and style wrap only the label, and the two pops close both.
                pushStringAnnotation(tag = MessageLinkTag, annotation = "$type:$id")
                pushStyle(LinkStyle)
                append(label)
                pop()
                pop()
            } else {
                append(label)
            }
            offset = match.range.last + 1
        }
        // Copies any text after the last match.
        if (offset < text.length) append(text.substring(offset))
    }
    return ParsedMessageContent(annotatedString, hasLinks)
}

/** 解析 msg_link 注解值（type:id） */
fun parseMessageLinkAnnotation(value: String): MessageContentLink? {
    // With limit 2, later colons stay in the id, so "refund:a:b" gives id "a:b".
    val parts = value.split(':', limit = 2)
    if (parts.size != 2) return null
    val type = parts[0].trim().lowercase()
    val id = parts[1].trim()
    return if (isValidMessageLink(type, id)) MessageContentLink(type, id) else null
}

private fun isValidMessageLink(type: String, id: String): Boolean {
    if (id.isBlank() || type !in MessageLinkTypes) return false
    // publish and customer_service accept any non-blank id. refund defers to ContentDeepLinks.
    // Other types need a positive Long, so "12" passes but "0" and "-3" fail.
    return when (type) {
        "publish", "customer_service" -> true
        "refund" -> ContentDeepLinks.parseRefundLinkId(id) != null
        else -> id.toLongOrNull()?.takeIf { it > 0L } != null
    }
}
