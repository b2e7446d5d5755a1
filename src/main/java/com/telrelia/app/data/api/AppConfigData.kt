/*
 * Holds app configuration decoded with kotlinx.serialization; every field defaults to null, so
 * missing keys decode without error.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AppConfigData(
    val customer_service: JsonElement? = null,
    val search_keyword: JsonElement? = null,
    val info_detail_want_button: ButtonPlatformSwitchConfig? = null,
    val trade_order: ButtonPlatformSwitchConfig? = null
)
