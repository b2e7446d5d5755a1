/*
 * Exposes the company and invitation endpoints of the shared API client as suspending calls. Each
 * method builds any request body, calls api.service and passes the response to api.unwrap, whose
 * result it returns. friendlyError turns a caught failure into text for display. The methods share
 * no state beyond the client, so no call order is required.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.CompanyInviteCardData
import com.telrelia.app.data.api.CompanyTypeJobTitleData
import com.telrelia.app.data.api.CreateCompanyInviteBody
import com.telrelia.app.data.api.CreateCompanyInviteResult
import com.telrelia.app.data.api.CreateMyCompanyBody
import com.telrelia.app.data.api.CreateMyCompanyResult
import com.telrelia.app.data.api.MyCompanyActionResult
import com.telrelia.app.data.api.MyCompanyEditData
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.api.ProfileCompanyPayload
import com.telrelia.app.data.api.RespondCompanyInviteBody
import com.telrelia.app.data.api.SetDefaultCompanyBody
import com.telrelia.app.data.api.UpdateMyCompanyBody
import com.telrelia.app.data.api.UpdateMyCompanyResult
import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.data.api.mapHttpFailureMessage

/**
 * The default client is read from TelreliaApp.instance each time the repository is constructed
 * without an argument.
 */
class CompanyInviteRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient
) {
    suspend fun myCompanies(): List<MyCompanyItem> =
        api.unwrap(api.service.myCompanies())

    suspend fun myCompanyForEdit(companyId: Int): MyCompanyEditData =
        api.unwrap(api.service.myCompanyForEdit(companyId.toLong()))

    suspend fun createCompany(company: ProfileCompanyPayload, jobTitle: Int? = null): CreateMyCompanyResult =
        api.unwrap(api.service.createMyCompany(CreateMyCompanyBody(company = company, job_title = jobTitle)))

    /**
     * expectedUpdatedAt is trimmed, and a blank result is sent as null. For example, "  " and ""
     * both become null, while " 2x " becomes "2x".
     */
    suspend fun updateMyCompany(
        companyId: Int,
        company: ProfileCompanyPayload,
        jobTitle: Int? = null,
        expectedUpdatedAt: String? = null
    ): UpdateMyCompanyResult =
        api.unwrap(
            api.service.updateMyCompany(
                companyId.toLong(),
                UpdateMyCompanyBody(company = company, job_title = jobTitle, expected_updated_at = expectedUpdatedAt?.trim()?.takeIf { it.isNotBlank() })
            )
        )

    /**
     * Uses unwrapSuccess instead of unwrap, so callers get no payload back, only normal
     * completion.
     */
    suspend fun setDefaultCompany(companyId: Int) {
        api.unwrapSuccess(api.service.setDefaultCompany(SetDefaultCompanyBody(company_id = companyId)))
    }

    suspend fun deleteCompany(companyId: Int): MyCompanyActionResult =
        api.unwrap(api.service.deleteMyCompany(companyId.toLong()))

    suspend fun unbindCompany(companyId: Int): MyCompanyActionResult =
        api.unwrap(api.service.unbindMyCompany(companyId.toLong()))

    suspend fun createInvite(companyId: Int, userId: Int, jobTitle: Int): CreateCompanyInviteResult = api.unwrap(
        api.service.createCompanyInvite(
            companyId = companyId.toLong(),
            body = CreateCompanyInviteBody(user_id = userId, job_title = jobTitle)
        )
    )

    suspend fun inviteDetail(inviteId: Long): CompanyInviteCardData = api.unwrap(api.service.companyInvite(inviteId))

    suspend fun loadTypeJobTitle(): CompanyTypeJobTitleData = api.unwrap(api.service.companyTypeJobTitle())

    suspend fun respondInvite(inviteId: Long, accept: Boolean): CompanyInviteCardData =
        api.unwrap(
            api.service.respondCompanyInvite(
                inviteId = inviteId,
                body = RespondCompanyInviteBody(accept = accept)
            )
        )

    /**
     * A null, empty or all-space keyword is sent as null, and other keywords are trimmed first.
     * For example, " li " is sent as "li".
     */
    suspend fun searchUsers(keyword: String? = null): List<UserSearchResultItem> =
        api.unwrap(api.service.searchUsers(keyword = keyword?.trim()?.takeIf { it.isNotEmpty() }))

    /**
     * If mapHttpFailureMessage returns a blank string, such as when the caller passes a blank
     * fallback, the fixed generic text is used instead. The result is therefore never blank.
     */
    fun friendlyError(error: Throwable, fallback: String = "操作失败"): String =
        mapHttpFailureMessage(error, fallback).ifBlank { "操作失败，请稍后重试" }
}
