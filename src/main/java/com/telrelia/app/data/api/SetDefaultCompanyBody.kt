/*
 * Serializable request body that sends a single company id under the key company_id.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SetDefaultCompanyBody(val company_id: Int)
