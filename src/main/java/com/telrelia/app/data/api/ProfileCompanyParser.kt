/*
 * Turns a loosely typed JSON response into UserProfileCompanyData, decoding each part on its own
 * so that one malformed field never fails the whole result. The two option lists and the profile
 * go through the lenient profileJson instance. The company object is read field by field by
 * parseUserCompanyDataLenient. When company is absent, JSON null or not an object, a minimal
 * company is built from the profile instead, so company ends up null only if both are unusable.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** 宽松解析 profile/company/options 字段所用的 Json 实例 */
private val profileJson = Json {
    // coerceInputValues makes nulls or unknown enum values for non-nullable fields with defaults
    // take the default instead of throwing.
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}

fun parseUserProfileCompanyData(root: JsonElement): UserProfileCompanyData {
    // A root that is not an object yields an all-default result rather than an error.
    val obj = root as? JsonObject ?: return UserProfileCompanyData()

    fun <T> decodeList(key: String, serializer: kotlinx.serialization.KSerializer<List<T>>): List<T> {
        val el = obj[key] ?: return emptyList()
        // Any decoding failure, for example an options field sent as a string instead of an array,
        // becomes an empty list.
        return runCatching { profileJson.decodeFromJsonElement(serializer, el) }.getOrDefault(emptyList())
    }

    val jobTitle = decodeList("job_title_options", ListSerializer(ProfileOption.serializer()))
    val companyType = decodeList("company_type_options", ListSerializer(ProfileOption.serializer()))
    // A profile that fails to decode becomes null rather than aborting, which also disables the
    // company fallback below.
    val profile = obj["profile"]?.let { runCatching { profileJson.decodeFromJsonElement(UserCompanyProfile.serializer(), it) }.getOrNull() }
    // JSON null must be turned into Kotlin null here, or it would reach the lenient parser and
    // skip the profile fallback.
    val companyEl = obj["company"].let { if (it is JsonNull) null else it }
    val company = companyEl?.let { parseUserCompanyDataLenient(it) } ?: profile?.toFallbackCompany()

    return UserProfileCompanyData(
        job_title_options = jobTitle,
        company_type_options = companyType,
        profile = profile,
        company = company
    )
}

/**
 * 逐字段宽松读取 [company] 对象；数字字段也接受字符串形式，非对象时返回 null。
 */
fun parseUserCompanyDataLenient(element: JsonElement): UserCompanyData? {
    val m = element as? JsonObject ?: return null
    fun str(key: String): String? {
        // Values are trimmed, and blank text becomes null, so "  " reads the same as a missing
        // key.
        val content = (m[key] as? JsonPrimitive)?.contentOrNull ?: return null
        return content.trim().takeIf { it.isNotBlank() }
    }

    fun anyStringOrNumber(key: String): String? {
        // Numbers come back as their text, for example 12.5 as "12.5"; arrays and objects give
        // null.
        val v = m[key] ?: return null
        return when (v) {
            is JsonPrimitive -> v.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    // Accepts both 3 and "3"; missing, non-numeric or fractional input such as "3.5" yields 0.
    fun int(key: String): Int {
        val v = m[key] ?: return 0
        if (v is JsonPrimitive) {
            v.intOrNull?.let { return it }
            v.contentOrNull?.toIntOrNull()?.let { return it }
        }
        return 0
    }

    // Same parsing as int, but keeps a missing value distinct from zero.
    fun intOrNull(key: String): Int? {
        val v = m[key] ?: return null
        if (v is JsonPrimitive) {
            return v.intOrNull ?: v.contentOrNull?.toIntOrNull()
        }
        return null
    }

    // Parses the raw text, so both 31.2 and "31.2" give 31.2.
    fun dbl(key: String): Double? {
        val v = m[key] ?: return null
        if (v is JsonPrimitive) {
            return v.contentOrNull?.toDoubleOrNull()
        }
        return null
    }

    // Empty lists are stored as null, so empty and missing look the same to callers.
    val imageUrls = readJsonStringList(m, "image_urls").takeIf { it.isNotEmpty() }
    val supplyNames = readJsonStringList(m, "supply_names").takeIf { it.isNotEmpty() }
    val purchaseNames = readJsonStringList(m, "purchase_names").takeIf { it.isNotEmpty() }

    // company_id and company_type default to 0 and company_name to an empty string, and realname
    // falls back to the real_name key.
    return UserCompanyData(
        company_id = int("company_id"),
        company_name = str("company_name").orEmpty(),
        company_type = int("company_type"),
        company_type_name = str("company_type_name"),
        province = str("province"),
        city = str("city"),
        district = str("district"),
        address = str("address"),
        latitude = dbl("latitude"),
        longitude = dbl("longitude"),
        cover_url = str("cover_url"),
        image_urls = imageUrls,
        video_url = str("video_url"),
        video_cover_url = str("video_cover_url"),
        desc = str("desc"),
        daily_recycle_amount = anyStringOrNumber("daily_recycle_amount"),
        supply = str("supply"),
        purchase = str("purchase"),
        supply_names = supplyNames,
        purchase_names = purchaseNames,
        username = str("username"),
        realname = str("realname") ?: str("real_name"),
        verify_status = intOrNull("verify_status"),
        updated_at = str("updated_at")
    )
}

/**
 * Carries over only the identity and verification fields a profile shares with a company; every
 * other field keeps its UserCompanyData default.
 */
private fun UserCompanyProfile.toFallbackCompany(): UserCompanyData {
    return UserCompanyData(
        company_id = company_id,
        username = username,
        realname = realname,
        verify_status = verify_status
    )
}
