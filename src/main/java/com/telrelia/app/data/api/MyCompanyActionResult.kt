/*
 * Serializable holder for the company id produced by a company action.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * A missing company_id decodes as 0.
 */
@Serializable
data class MyCompanyActionResult(
    val company_id: Int = 0,
)
