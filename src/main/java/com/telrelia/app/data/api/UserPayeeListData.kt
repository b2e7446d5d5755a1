/*
 * Wraps a list of payee entries; a missing list key decodes as an empty list.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserPayeeListData(
    val list: List<UserPayeeData> = emptyList(),
)
