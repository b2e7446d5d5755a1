/*
 * Serializable result with one company_id field, which decodes to 0 when the input omits it.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyCompanyResult(
    val company_id: Int = 0
)
