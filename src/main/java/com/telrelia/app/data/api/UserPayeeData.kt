/*
 * Holds one payee entry; every field has a default, so keys missing from decoded input become
 * empty strings or false.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserPayeeData(
    val channel: String = "",
    val bound: Boolean = false,
    val account_mask: String = "",
)
