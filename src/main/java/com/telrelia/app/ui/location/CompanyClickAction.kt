/*
 * Runs when a company row header is clicked: it records the click, then opens that company.
 */
package com.telrelia.app.ui.location

import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanyListItem

internal class CompanyClickAction(
    private val item: CompanyListItem,
    private val onOpenCompany: (Int, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Tracking runs before navigation, and both carry the same location_company source tag.
        BehaviorTracker.track(
            "company_click",
            mapOf("company_id" to item.company_id, "source" to "location_company"),
        )
        onOpenCompany(item.company_id, "location_company")
    }
}
