/*
 * Callback for a company row tap that logs an analytics event, then passes the row's company id to
 * onOpenCompany.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanyListItem

/** 列表项点击：打点然后调外部 onOpenCompany 跳详情。 */
internal class CompanyItemClickAction(
    private val item: CompanyListItem,
    private val onOpenCompany: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The event is logged before navigating and is tagged with source home_company.
        BehaviorTracker.track(
            "company_click",
            mapOf("company_id" to item.company_id, "source" to "home_company")
        )
        onOpenCompany(item.company_id)
    }
}
