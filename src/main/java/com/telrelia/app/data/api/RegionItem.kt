/*
 * Serializable region record; absent JSON fields decode to code 0, empty name, level 0.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegionItem(
    val code: Long = 0,
    val name: String = "",
    val level: Int = 0,
)
