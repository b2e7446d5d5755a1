/*
 * Holds company-type and job-title option lists; either list absent from input decodes as empty.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyTypeJobTitleData(
    val company_type: List<ProfileOption> = emptyList(),
    val job_title: List<ProfileOption> = emptyList()
)
