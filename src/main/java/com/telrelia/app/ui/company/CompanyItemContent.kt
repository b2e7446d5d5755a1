/*
 * Draws one company row of a lazy list by index. It looks up the item, decides whether the row is
 * the default, and forwards row actions to the given callbacks. It then draws an indented divider
 * below the row. Delete and unbind do not act right away: they write two shared states for a
 * confirmation step to read.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telrelia.app.data.api.MyCompanyItem

internal class CompanyItemContent(
    private val items: List<MyCompanyItem>,
    private val defaultCompanyId: Int,
    private val onOpenCompany: (MyCompanyItem) -> Unit,
    private val onEditCompany: (MyCompanyItem) -> Unit,
    private val onInviteCompany: (MyCompanyItem) -> Unit,
    private val onSetDefault: (MyCompanyItem) -> Unit,
    private val confirmCompany: MutableState<MyCompanyItem?>,
    private val confirmKind: MutableState<CompanyRowConfirm?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A row counts as default if its id matches defaultCompanyId or its own flag is set, so
        // more than one row can show as default.
        val isDefaultRow = item.company_id == defaultCompanyId || item.is_default
        // The delete and unbind lambdas set both states, so the pending kind always pairs with the
        // row it came from.
        MyCompanyRow(
            item, isDefaultRow,
            { onOpenCompany(item) },
            { onEditCompany(item) },
            { onInviteCompany(item) },
            { onSetDefault(item) },
            { confirmCompany.value = item; confirmKind.value = CompanyRowConfirm.Delete },
            { confirmCompany.value = item; confirmKind.value = CompanyRowConfirm.Unbind }
        )
        // The divider starts 68dp in from the row's start edge.
        HorizontalDivider(modifier = Modifier.padding(start = 68.dp), color = Color(0xFFF5F6F8))
    }
}
