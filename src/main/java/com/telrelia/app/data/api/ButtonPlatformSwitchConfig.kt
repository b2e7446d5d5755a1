package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Per-platform switch values, kept as raw JSON; both are optional.
@Serializable
data class ButtonPlatformSwitchConfig(
    val mp: JsonElement? = null,
    val android: JsonElement? = null,
)
