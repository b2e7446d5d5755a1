/*
 * Serializable id and name pair; both fields are required when decoding.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileOption(
    val id: Int,
    val name: String
)
