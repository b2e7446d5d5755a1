/*
 * Fetches the user's companies once per call and reports the outcome through the caller's Compose
 * state holders instead of a return value.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.ui.components.AppToast

// 加载「我的企业」列表：加载失败则提示；列表为空时调用 onAddCompany() 引导添加；
// 否则按 is_default 选出默认企业（无默认回退首条）写回 [defaultCompanyId]，并把列表记入 [companyPicker]。
internal suspend fun loadMyCompanies(
    onAddCompany: () -> Unit,
    companyInviteRepo: CompanyInviteRepository,
    defaultCompanyId: MutableState<Int>,
    companyPicker: MutableState<List<MyCompanyItem>?>,
) {
    // Any thrown failure becomes null here, so errors take the toast branch while a successful
    // empty list still reaches onAddCompany.
    val companies = runCatching { companyInviteRepo.myCompanies() }.getOrNull()
    when {
        companies == null -> AppToast.show("企业列表加载失败")
        companies.isNotEmpty() -> {
            // With no default flagged, for ids 3 then 5, id 3 is chosen.
            val def = companies.firstOrNull { it.is_default } ?: companies.first()
            defaultCompanyId.value = def.company_id
            companyPicker.value = companies
        }

        else -> onAddCompany()
    }
}
