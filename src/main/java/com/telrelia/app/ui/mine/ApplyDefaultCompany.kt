/*
 * Marks a company as the default on the server, then copies the result into two Compose states and
 * reports the outcome with a toast; if the call fails, both states are left untouched.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.ui.components.AppToast

/** 设为默认企业：调用接口，成功后更新默认企业 id 与列表中的默认标记，显示成功/失败 Toast */
internal suspend fun applyDefaultCompany(
    repository: CompanyInviteRepository,
    company: com.telrelia.app.data.api.MyCompanyItem,
    defaultCompanyIdState: MutableState<Int>,
    companyPickerState: MutableState<List<com.telrelia.app.data.api.MyCompanyItem>?>,
) {
    runCatching { repository.setDefaultCompany(company.company_id) }
        .onSuccess {
            defaultCompanyIdState.value = company.company_id
            // Rewrites every item's flag so only the chosen id stays default, e.g. ids 3 (default)
            // and 5 with 5 chosen become 3 (false) and 5 (true); a null list stays null.
            companyPickerState.value = companyPickerState.value?.map { c ->
                c.copy(is_default = c.company_id == company.company_id)
            }
            AppToast.show("已设为默认企业")
        }
        .onFailure { AppToast.show(repository.friendlyError(it, "设置默认企业失败")) }
}
