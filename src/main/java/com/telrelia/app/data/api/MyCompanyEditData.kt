/*
 * Serializable payload pairing optional company data with an integer job title.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as a null company and job_title 1.
 */
@Serializable
data class MyCompanyEditData(
    val company: UserCompanyData? = null,
    val job_title: Int = 1,
)
