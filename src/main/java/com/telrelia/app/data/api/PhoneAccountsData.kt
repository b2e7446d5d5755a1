/*
 * Holds a decoded batch of PhoneAccountItem entries and has_more; missing items become an empty
 * list.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PhoneAccountsData(
    val items: List<PhoneAccountItem> = emptyList(),
    val has_more: Int = 0
)
