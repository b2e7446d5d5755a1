/*
 * Serializable single behavior event with a name, a Long timestamp and JSON properties.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class BehaviorEventRequest(
    val event: String,
    val ts: Long,
    val props: JsonObject = JsonObject(emptyMap()),
)
