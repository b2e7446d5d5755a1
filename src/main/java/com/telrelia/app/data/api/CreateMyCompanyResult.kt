/*
 * Serializable result with the id of the newly created company, which decodes to 0 when omitted.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateMyCompanyResult(
    val company_id: Int = 0
)
