/*
 * Serializable result holding an invite card and conversation id, each defaulted when absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCompanyInviteResult(val invite: CompanyInviteCardData = CompanyInviteCardData(), val conversation_id: Long = 0)
