/*
 * Serializable wrapper of the address list; a missing list decodes as empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserAddressListData(
    val list: List<UserAddressData> = emptyList()
)
