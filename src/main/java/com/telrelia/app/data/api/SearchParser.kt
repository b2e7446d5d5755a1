/*
 * Turns a search response JSON tree into SearchPageData. The information, company and
 * price_futures blocks are decoded separately, so one malformed block becomes an empty section and
 * the rest still parse. If none of them decodes, top-level items/since_id are read as the
 * information list instead.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * These lenient settings let unknown fields, loosely quoted values and coercible nulls decode
 * rather than throw.
 */
private val searchJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}

fun parseSearchResponse(root: JsonElement): SearchPageData {
    // A root that is not an object, such as an array or JsonNull, yields an empty page.
    val obj = root as? JsonObject ?: return SearchPageData()

    val informationBlock = decodeBlock<SearchInformationBlock>(obj, "information")
    val companyBlock = decodeBlock<SearchCompanyBlock>(obj, "company")
    val priceBlock = decodeBlock<SearchQuoteBlock>(obj, "price_futures")

    // 无分板块结构时，回退为顶层 items/since_id 的资讯列表
    if (informationBlock == null && companyBlock == null && priceBlock == null) {
        // Blocks that are present but fail to decode are also null, so they reach this fallback
        // too.
        val warehouseItems = decodeSearchList<IndexInformationItem>(obj, "items")
        if (warehouseItems.isNotEmpty()) {
            return SearchPageData(
                information = SearchSection(
                    items = warehouseItems,
                    sinceId = obj["since_id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                )
            )
        }
        return SearchPageData()
    }

    return SearchPageData(
        information = informationBlock.toSection(),
        company = companyBlock.toSection(),
        priceFutures = priceBlock.toSection()
    )
}

private inline fun <reified T> decodeBlock(obj: JsonObject, key: String): T? {
    val element = obj[key] ?: return null
    // Any decoding exception is dropped, and the result is null, the same as a missing key.
    return runCatching { searchJson.decodeFromJsonElement<T>(element) }.getOrNull()
}

private inline fun <reified T> decodeSearchList(obj: JsonObject, key: String): List<T> {
    val element = obj[key] ?: return emptyList()
    return runCatching {
        searchJson.decodeFromJsonElement<List<T>>(element)
    }.getOrElse { emptyList() }
}

/**
 * A null block gives no items and a blank sinceId, which hasSearchNextPage treats as the last
 * page.
 */
private fun SearchInformationBlock?.toSection(): SearchSection<IndexInformationItem> = SearchSection(
    items = this?.items.orEmpty(),
    sinceId = this?.since_id?.trim().orEmpty()
)

private fun SearchCompanyBlock?.toSection(): SearchSection<CompanyListItem> = SearchSection(
    items = this?.items.orEmpty(),
    sinceId = this?.since_id?.trim().orEmpty()
)

private fun SearchQuoteBlock?.toSection(): SearchSection<QuoteListItem> = SearchSection(
    items = this?.items.orEmpty(),
    sinceId = this?.since_id?.trim().orEmpty()
)

/** 是否还有下一页：since_id 非空且非 -1。 */
fun hasSearchNextPage(sinceId: String): Boolean {
    val token = sinceId.trim()
    // Example: " 123 " returns true, while "", "  " and " -1 " return false.
    return token.isNotBlank() && token != "-1"
}

/**
 * File-private serializable block of IndexInformationItem entries plus since_id; missing keys take
 * defaults.
 */
@Serializable
private data class SearchInformationBlock(
    val items: List<IndexInformationItem> = emptyList(),
    val since_id: String = "",
)

/**
 * File-private serializable block of CompanyListItem entries plus since_id; missing keys take
 * defaults.
 */
@Serializable
private data class SearchCompanyBlock(
    val items: List<CompanyListItem> = emptyList(),
    val since_id: String = "",
)

/**
 * Private serializable page of quote items plus a since_id cursor; missing keys decode as empty
 * values.
 */
@Serializable
private data class SearchQuoteBlock(
    val items: List<QuoteListItem> = emptyList(),
    val since_id: String = "",
)
