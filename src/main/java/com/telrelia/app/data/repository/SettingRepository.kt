/*
 * Reads one server setting by key and always returns a string; a failed request or a missing value
 * becomes an empty string.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class SettingRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {
    // Any request failure yields an empty value.
    suspend fun getValue(key: String): String =
        runCatching { api.unwrap(api.service.setting(key)) }.getOrNull().parseSettingValue()

    /**
     * A JSON primitive gives its trimmed content, and JSON null gives ""; objects and arrays give
     * their JSON text with surrounding spaces and quotes trimmed.
     */
    private fun JsonElement?.parseSettingValue(): String {
        return when (this) {
            null -> ""
            is JsonPrimitive -> contentOrNull?.trim().orEmpty()
            else -> toString().trim().trim('"')
        }
    }
}
