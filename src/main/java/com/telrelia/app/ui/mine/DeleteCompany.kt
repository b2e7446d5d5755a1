/*
 * Deletes a company on the server, then removes it from the local picker list, recomputes the
 * default id and reloads companies and page data through the view model.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.ui.components.AppToast

/** 删除企业：调用删除接口并刷新列表，显示成功/失败 Toast */
internal suspend fun deleteCompany(
    repository: CompanyInviteRepository,
    company: com.telrelia.app.data.api.MyCompanyItem,
    model: MineViewModel,
    companyPickerState: MutableState<List<com.telrelia.app.data.api.MyCompanyItem>?>,
    defaultCompanyIdState: MutableState<Int>,
) {
    runCatching { repository.deleteCompany(company.company_id) }
        .onSuccess {
            // If the picker list was never loaded (null), the removal and the default reset are
            // both skipped.
            companyPickerState.value?.let { list ->
                val next = list.filterNot { it.company_id == company.company_id }
                companyPickerState.value = next
                // The default falls back from a remaining flagged item, to the first item, to 0;
                // e.g. deleting 5 from 3, 5 (default), 7 yields 3, and an empty list yields 0.
                defaultCompanyIdState.value = next.find { it.is_default }?.company_id ?: next.firstOrNull()?.company_id ?: 0
            }
            model.refreshMyCompanies(true)
            model.refresh(true)
            AppToast.show("企业已删除")
        }
        .onFailure { AppToast.show(repository.friendlyError(it, "删除失败，请稍后重试")) }
}
