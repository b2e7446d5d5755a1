/*
 * A click callback that opens a company by passing the item's company_id to onOpenCompany.
 */
package com.telrelia.app.ui.search

import com.telrelia.app.data.api.CompanyListItem

internal class CompanyClickAction(
    private val onOpenCompany: (Int) -> Unit,
    private val item: CompanyListItem,
) : () -> Unit {
    override fun invoke() {
        onOpenCompany(item.company_id)
    }
}
