/*
 * Turns a loosely shaped message-list JSON response into MessageListData, accepting either a bare
 * array or an object that wraps the array under one of several keys. parseMessageListData finds
 * the array through readMessageArray and derives paging from a since_id. Each element goes through
 * parseMessageItem, which drops entries without an id. It fills the other fields from alternate
 * key names using the readFlexible helpers. Times are epoch numbers, scaled by normalizeEpoch, or
 * date strings tried against fixed patterns.
 */
package com.telrelia.app.data.api

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 解析消息列表 JSON：支持数组、对象内层字段 list/items/messages/rows/data
 * 统一在此处理
 */
fun parseMessageListData(root: JsonElement?): MessageListData {
    if (root == null || root is JsonNull) {
        return MessageListData()
    }
    if (root is JsonArray) {
        return MessageListData(
            list = root.mapNotNull { parseMessageItem(it) },
        )
    }
    if (root is JsonObject) {
        val nested = root["data"] as? JsonObject
        val fromRoot = readMessageArray(root)
        val fromNested = nested?.let { readMessageArray(it) }
        // Root-level keys take precedence over the nested data object, and a response with no
        // array anywhere yields an empty list rather than null.
        val list = fromRoot ?: fromNested ?: emptyList()
        val sinceId = readFlexibleId(root, "since_id", "next_since_id")
            ?: nested?.let { readFlexibleId(it, "since_id", "next_since_id") }
        // A since_id of "120" means more pages exist, while "-1", blank or missing means the list
        // is complete.
        val hasMore = !sinceId.isNullOrBlank() && sinceId != "-1"
        return MessageListData(list = list, since_id = sinceId, has_more = hasMore)
    }
    // A bare primitive root carries no messages and gives default empty data.
    return MessageListData()
}

private fun readMessageArray(obj: JsonObject): List<MessageItem>? {
    val keys = listOf("list", "items", "messages", "rows", "data")
    for (k in keys) {
        // Keys are tried in order and the first array found wins. An object value is searched
        // again with the same keys, and primitives are skipped.
        val el = obj[k] ?: continue
        when (el) {
            is JsonArray -> return el.mapNotNull { parseMessageItem(it) }
            is JsonObject -> {
                val nested = readMessageArray(el)
                if (nested != null) return nested
            }
            else -> Unit
        }
    }
    return null
}

fun parseMessageItem(element: JsonElement): MessageItem? {
    val o = element as? JsonObject ?: return null
    // Numeric and string ids both become strings, so 42 and "42" give "42", and an element without
    // a usable id returns null so callers using mapNotNull drop it.
    val id = readFlexibleId(o, "id", "message_id", "msg_id") ?: return null
    if (id.isBlank()) return null

    val title = readJsonString(o, "title") ?: readJsonString(o, "subject") ?: ""
    val content = readJsonString(o, "content") ?: readJsonString(o, "body") ?: readJsonString(o, "desc") ?: ""
    val type = readJsonString(o, "type") ?: readJsonString(o, "msg_type") ?: "system"
    var linkType = readJsonString(o, "link_type") ?: readJsonString(o, "linkType")
    var linkId = readJsonIntOrNull(o, "link_id") ?: readJsonIntOrNull(o, "linkId")

    // related_type：1=资讯 3=公司 4=反馈 6=订单
    if (linkType.isNullOrBlank() || linkId == null) {
        // The related fields only fill link values that are missing, so an explicit link_type or
        // link_id is kept. With related_type 3, related_id 7 and no link fields, the result is
        // linkType "company" and linkId 7.
        val rt = readJsonIntOrNull(o, "related_type")
            ?: readJsonString(o, "related_type")?.toIntOrNull()
        val rid = readJsonIntOrNull(o, "related_id")
            ?: readJsonString(o, "related_id")?.toIntOrNull()
        when (rt) {
            1 -> { if (linkType.isNullOrBlank()) linkType = "info"; linkId = linkId ?: rid }
            3 -> { if (linkType.isNullOrBlank()) linkType = "company"; linkId = linkId ?: rid }
            4 -> { if (linkType.isNullOrBlank()) linkType = "feedback"; linkId = linkId ?: rid }
            6 -> { if (linkType.isNullOrBlank()) linkType = "order"; linkId = linkId ?: rid }
            else -> Unit
        }
    }

    return MessageItem(
        id = id,
        title = title.ifBlank { "系统消息" },
        content = content,
        type = type,
        created_at = o.readFlexibleTime("created_at", "create_time", "createdAt", "time"),
        read = o.readFlexibleBool("read", "is_read", "isRead") ?: false,
        link_type = linkType,
        link_id = linkId,
    )
}

private fun readFlexibleId(obj: JsonObject, vararg keys: String): String? {
    for (k in keys) {
        val el = obj[k] ?: continue
        if (el !is JsonPrimitive) continue
        // JSON null has null content, so a null value falls through to the next key instead of
        // ending the search.
        el.contentOrNull?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return null
}

private fun JsonObject.readFlexibleBool(vararg keys: String): Boolean? {
    for (k in keys) {
        val el = this[k] ?: continue
        if (el !is JsonPrimitive) continue
        el.booleanOrNull?.let { return it }
        when (el.contentOrNull?.trim()?.lowercase()) {
            "1", "true", "yes" -> return true
            "0", "false", "no" -> return false
        }
        // Other integer strings count as true when non-zero, so "2" gives true.
        val i = el.contentOrNull?.toIntOrNull()
        if (i != null) return i != 0
    }
    return null
}

/**
 * 按顺序读取时间字段：
 * - 10 位秒级 → *1000
 * - 其余数值按毫秒原样返回
 * - 字符串 `yyyy-MM-dd HH:mm:ss` / `yyyy-MM-dd HH:mm` / `yyyy/MM/dd`、`T` 分隔等格式
 */
private fun JsonObject.readFlexibleTime(vararg keys: String): Long {
    for (k in keys) {
        val el = this[k] ?: continue
        if (el !is JsonPrimitive) continue
        // A numeric value such as 1_500_000_000 is read before any string form and becomes
        // 1_500_000_000_000 via normalizeEpoch.
        el.longOrNull?.let { return normalizeEpoch(it) }
        el.doubleOrNull?.let { return normalizeEpoch(it.toLong()) }
        val s = el.contentOrNull?.trim().orEmpty()
        if (s.isNotBlank()) {
            s.toLongOrNull()?.let { return normalizeEpoch(it) }
            s.toDoubleOrNull()?.let { return normalizeEpoch(it.toLong()) }
            parseMessageDateTimeMillis(s)?.let { return it }
        }
    }
    // Zero is returned when no key holds a parsable time.
    return 0L
}

private fun parseMessageDateTimeMillis(raw: String): Long? {
    val s = raw.trim()
    if (s.isEmpty()) return null
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
    )
    // Slashes become hyphens and T becomes a space, while patterns containing T are given the
    // untouched string. Parsing uses the default time zone.
    val normalized = s.replace('/', '-').replace('T', ' ')
    for (p in patterns) {
        // A ParseException becomes null here, so the next pattern is tried.
        runCatching {
            val fmt = SimpleDateFormat(p, Locale.CHINA)
            fmt.isLenient = false
            fmt.parse(if (p.contains('T')) s else normalized)?.time
        }.getOrNull()?.let { return it }
    }
    return null
}

private fun normalizeEpoch(value: Long): Long =
    when {
        // Only ten-digit values are treated as seconds, so a thirteen-digit millisecond value
        // passes through unchanged.
        value in 1_000_000_000L..9_999_999_999L -> value * 1000L
        else -> value
    }
