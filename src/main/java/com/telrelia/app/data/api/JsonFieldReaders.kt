/*
 * Reads loosely typed backend fields out of kotlinx JsonObject values. Lists may arrive as JSON
 * arrays, as JSON-encoded strings or as comma-separated text, and numbers may arrive as literals
 * or as numeric strings. Each reader looks up one key and falls back to an empty list, null or 0
 * when the key is absent or the value cannot be parsed. All string-to-list decoding shares
 * lenientJson. The publish and normalize helpers build on the plain readers to produce capped,
 * de-duplicated URL lists.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * isLenient lets loosely quoted array text still decode; the other two flags only matter for
 * object properties, not for the List<String> decoded here.
 */
private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

/** 读取后端多种序列化形式的字符串列表（JSON 数组 / JSON 字符串 / 纯字符串）。 */
fun readJsonStringList(obj: JsonObject, key: String): List<String> {
    val el = obj[key] ?: return emptyList()
    when (el) {
        is JsonArray -> return parseJsonStringArrayElement(el)
        is JsonPrimitive -> return parseJsonStringListPrimitive(el)
        else -> return emptyList()
    }
}

/** 从 JsonArray 读取字符串列表（回退逐元素解析）。 */
private fun parseJsonStringArrayElement(el: JsonArray): List<String> {
    val list = runCatching {
        lenientJson.decodeFromJsonElement(ListSerializer(String.serializer()), el)
    }.getOrNull()
    if (list != null) {
        // Padding is trimmed and blanks are dropped, so ["  a ", ""] gives ["a"].
        return list.mapNotNull { it.trim().takeIf(String::isNotBlank) }
    }
    return el.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotBlank) }
}

/** 从 JsonPrimitive（JSON 字符串 \/ 纯字符串）读取字符串列表。 */
private fun parseJsonStringListPrimitive(primitive: JsonPrimitive): List<String> {
    val raw = primitive.contentOrNull?.trim().orEmpty()
    if (raw.isBlank()) return emptyList()
    // Text that looks like an array is decoded as JSON; malformed text gives an empty list rather
    // than the raw string.
    if (raw.startsWith("[")) {
        val list = runCatching {
            lenientJson.decodeFromString(ListSerializer(String.serializer()), raw)
        }.getOrElse { emptyList() }
        return list.mapNotNull { it.trim().takeIf(String::isNotBlank) }
    }
    // Commas are not split here, so "a,b" stays one item; only the aligned reader splits CSV.
    return listOf(raw)
}

/**
 * 读取与文案对齐的字符串列表（不丢弃空串）。
 * 支持后端返回 JSON 数组、JSON 字符串、逗号分隔字符串或单条字符串。
 */
fun readJsonAlignedStringList(obj: JsonObject, key: String): List<String> {
    val el = obj[key] ?: return emptyList()
    when (el) {
        is JsonArray -> return el.map { it.jsonPrimitive.contentOrNull?.trim().orEmpty() }
        is JsonPrimitive -> return primitiveAlignedList(el)
        else -> return emptyList()
    }
}

/** 从 JsonPrimitive（字符串 \/ CSV）读取与文案对齐的字符串列表。 */
private fun primitiveAlignedList(primitive: JsonPrimitive): List<String> {
    val raw = primitive.contentOrNull?.trim().orEmpty()
    if (raw.isBlank()) return emptyList()
    if (raw.startsWith("[")) {
        return runCatching {
            lenientJson.decodeFromString(ListSerializer(String.serializer()), raw)
                .map { it.trim() }
        }.getOrElse { emptyList() }
    }
    if (raw.contains(',')) {
        // Empty CSV slots are kept for alignment: "a,,b" gives ["a", "", "b"].
        return raw.split(',').map { it.trim() }
    }
    return listOf(raw)
}

/** 发布 payload 的 video_urls（回退到单个 video_url）。 */
fun readPublishVideoUrls(obj: JsonObject): List<String> {
    val list = readJsonStringList(obj, "video_urls")
    if (list.isNotEmpty()) return list
    // video_url is consulted only when video_urls is missing or yields nothing after blanks are
    // removed.
    return readJsonString(obj, "video_url")?.let { listOf(it) } ?: emptyList()
}

/** 格式化并规范化视频 URL 列表（去重 + 最多 3 个）。 */
fun normalizeVideoUrlList(values: Iterable<String>?): List<String>? {
    if (values == null) return null
    val out = mutableListOf<String>()
    for (raw in values) {
        val trimmed = raw.trim().takeIf(String::isNotBlank) ?: continue
        if (trimmed.startsWith("[")) {
            val parsed = runCatching {
                lenientJson.decodeFromString(ListSerializer(String.serializer()), trimmed)
            }.getOrElse { emptyList() }
            for (item in parsed) {
                item.trim().takeIf(String::isNotBlank)?.let { out.add(it) }
            }
            continue
        }
        for (part in trimmed.split(',')) {
            val p = part.trim()
            if (p.isNotBlank()) out.add(p)
        }
    }
    // De-duplication runs before the cap. For example, ["[\"u1\",\"u2\"]", "u2, u3", "u4"]
    // collects u1,u2,u2,u3,u4, which becomes u1,u2,u3,u4 after distinct and [u1,u2,u3] after
    // take(3).
    return out.distinct().take(3).takeIf { it.isNotEmpty() }
}

/** 格式化并规范化图片 URL 列表（去重 + 最多 5 个）。 */
fun normalizeImageUrlList(values: Iterable<String>?): List<String>? {
    if (values == null) return null
    val out = mutableListOf<String>()
    for (raw in values) {
        val trimmed = raw.trim().takeIf(String::isNotBlank) ?: continue
        if (trimmed.startsWith("[")) {
            val parsed = runCatching {
                lenientJson.decodeFromString(ListSerializer(String.serializer()), trimmed)
            }.getOrElse { emptyList() }
            for (item in parsed) {
                item.trim().takeIf(String::isNotBlank)?.let { out.add(it) }
            }
            continue
        }
        for (part in trimmed.split(',')) {
            val p = part.trim()
            if (p.isNotBlank()) out.add(p)
        }
    }
    // Same pipeline as the video list, with a cap of 5 after distinct.
    return out.distinct().take(5).takeIf { it.isNotEmpty() }
}

/** 读取字符串字段（兼容数字、布尔等 primitive 的 contentOrNull）。 */
fun readJsonString(obj: JsonObject, key: String): String? {
    // Numbers and booleans come back as their text, for example 12 gives "12"; blank text gives
    // null.
    return (obj[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
}

/** 读取整数字段；JSON 字符串中的数字也会被解析。 */
fun readJsonInt(obj: JsonObject, key: String): Int {
    val el = obj[key] ?: return 0
    if (el is JsonPrimitive) {
        el.intOrNull?.let { return it }
        el.contentOrNull?.toIntOrNull()?.let { return it }
    }
    // Missing, non-primitive and unparsable values such as "12.5" all give 0, so absent and zero
    // cannot be told apart; readJsonIntOrNull keeps that distinction.
    return 0
}

/** 读取可空整数字段；JSON 字符串中的数字也会被解析。 */
fun readJsonIntOrNull(obj: JsonObject, key: String): Int? {
    val el = obj[key] ?: return null
    if (el is JsonPrimitive) {
        el.intOrNull?.let { return it }
        return el.contentOrNull?.toIntOrNull()
    }
    return null
}

/** 读取可空长整型字段（优先数值，回退字符串；仅保留正数）。 */
fun readJsonLongOrNull(obj: JsonObject, key: String): Long? {
    val el = obj[key] ?: return null
    val value = when (el) {
        is JsonPrimitive -> el.longOrNull ?: el.contentOrNull?.toLongOrNull()
        else -> null
    }
    // Zero and negative ids count as absent, for example -1 gives null.
    if (value == null || value <= 0L) return null
    return value
}

/** 读取长整型列表字段（优先数值，回退字符串；仅保留正数并去重）。 */
fun readJsonLongList(obj: JsonObject, key: String): List<Long> {
    val el = obj[key] ?: return emptyList()
    if (el is JsonArray) {
        return el.mapNotNull { item ->
            val value = when (item) {
                is JsonPrimitive -> item.longOrNull ?: item.contentOrNull?.toLongOrNull()
                else -> null
            }
            // Non-positive and unparsable items are dropped, and distinct keeps the first
            // occurrence: [3, "3", 0, "x"] gives [3].
            value?.takeIf { it > 0L }
        }.distinct()
    }
    if (el is JsonPrimitive) {
        val single = el.longOrNull ?: el.contentOrNull?.toLongOrNull()
        // A bare scalar becomes a one-item list when it is positive.
        return single?.takeIf { it > 0L }?.let { listOf(it) } ?: emptyList()
    }
    return emptyList()
}

/** 读取整型列表字段（优先数值，回退字符串；仅保留正数并去重）。 */
fun readJsonIntList(obj: JsonObject, key: String): List<Int> {
    val el = obj[key] ?: return emptyList()
    if (el is JsonArray) {
        return el.mapNotNull { item ->
            val value = when (item) {
                is JsonPrimitive -> item.intOrNull ?: item.contentOrNull?.toIntOrNull()
                else -> null
            }
            value?.takeIf { it > 0 }
        }.distinct()
    }
    if (el is JsonPrimitive) {
        val single = el.intOrNull ?: el.contentOrNull?.toIntOrNull()
        return single?.takeIf { it > 0 }?.let { listOf(it) } ?: emptyList()
    }
    return emptyList()
}

/** 读取 Double 字段（兼容字符串形式的数字）。 */
fun readJsonDouble(obj: JsonObject, key: String): Double? {
    val el = obj[key] ?: return null
    if (el is JsonPrimitive) {
        // Parsing goes through the content text, so 1.5 and "1.5" both give 1.5, while true gives
        // null.
        el.contentOrNull?.toDoubleOrNull()?.let { return it }
    }
    return null
}

/**
 * 从根 JsonElement 中展开详情对象（兼容 `info` / `detail` / `data` 包装）。
 * 若根对象已包含 `info_id` 或 `title`，直接使用根对象。
 */
fun unwrapDetailObject(root: JsonElement): JsonObject? {
    val rootObj = root as? JsonObject ?: return null
    // A root object that already has info_id or title is treated as the detail itself, before any
    // wrapper is checked.
    if (rootObj.containsKey("info_id") || rootObj.containsKey("title")) return rootObj
    val nestedInfo = rootObj["info"] as? JsonObject
    if (nestedInfo != null) return nestedInfo
    val detailObj = rootObj["detail"] as? JsonObject
    if (detailObj != null) return detailObj
    // Wrappers are tried in the order info, detail, data; if none is an object, the root is
    // returned unchanged, and only a non-object root yields null.
    return rootObj["data"] as? JsonObject ?: rootObj
}
