/*
 * Holds one company entry decoded by kotlinx.serialization; every field has a default, so absent
 * keys decode to it.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MyCompanyItem(
    val company_id: Int = 0,
    val company_name: String = "",
    val cover_url: String? = null,
    val province: String? = null,
    val city: String? = null,
    val city_code: Long? = null,
    val job_title: Int = 1,
    val job_title_name: String = "",
    val is_default: Boolean = false,
    val status: Int = 0,
    val is_creator: Boolean = false,
    val can_edit: Boolean = false,
    val can_invite: Boolean? = null
)
