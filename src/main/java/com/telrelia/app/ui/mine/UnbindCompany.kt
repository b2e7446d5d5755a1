/*
 * Unbinds a company on the server and applies the same local update as deletion: it drops the
 * item, picks a new default id, then reloads from the view model.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.ui.components.AppToast

/**
 * 解绑企业：调用解绑接口并刷新列表，显示成功/失败 Toast。
 * 成功后从本地列表移除该企业，并按 is_default 与首项更新默认选中。
 */
internal suspend fun unbindCompany(
    repository: CompanyInviteRepository,
    company: com.telrelia.app.data.api.MyCompanyItem,
    model: MineViewModel,
    companyPickerState: MutableState<List<com.telrelia.app.data.api.MyCompanyItem>?>,
    defaultCompanyIdState: MutableState<Int>,
) {
    runCatching { repository.unbindCompany(company.company_id) }
        .onSuccess {
            // The local list is updated before the reloads, so the picker shows the removal right
            // away; a null list is left as it is.
            companyPickerState.value?.let { list ->
                val next = list.filterNot { it.company_id == company.company_id }
                companyPickerState.value = next
                // Priority is an item still flagged default, then the first remaining item, then 0
                // when nothing remains.
                val newDefaultId = next.find { it.is_default }?.company_id ?: next.firstOrNull()?.company_id ?: 0
                defaultCompanyIdState.value = newDefaultId
            }
            // Both reloads pass true, and the failure path reloads nothing.
            model.refreshMyCompanies(true)
            model.refresh(true)
            AppToast.show("已解绑该企业")
        }
        .onFailure { AppToast.show(repository.friendlyError(it, "解绑失败，请稍后重试")) }
}
