/*
 * Serializable payload holding two option lists plus optional profile and company records.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty lists or null.
 */
@Serializable
data class UserProfileCompanyData(
    val job_title_options: List<ProfileOption> = emptyList(),
    val company_type_options: List<ProfileOption> = emptyList(),
    val profile: UserCompanyProfile? = null,
    val company: UserCompanyData? = null,
)
