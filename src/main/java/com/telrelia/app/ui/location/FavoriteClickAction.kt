/*
 * Handles a company's favorite button. A blank token sends the user to login and stops there.
 * Otherwise the click is logged and the view model toggles the favorite.
 */
package com.telrelia.app.ui.location

import androidx.compose.runtime.State

import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanyListItem

internal class FavoriteClickAction(
    private val onNeedLogin: () -> Unit,
    private val item: CompanyListItem,
    private val viewModel: LocationRecommendViewModel,
    private val tokenState: State<String>,
) : () -> Unit {
    override fun invoke() {
        if (tokenState.value.isBlank()) {
            onNeedLogin()
            return
        }
        // The favor flag is is_favor <= 0, so is_favor 0 logs true and is_favor 1 logs false.
        BehaviorTracker.track(
            "favorite_click",
            mapOf(
                "source" to "location_company",
                "content_type" to "company",
                "company_id" to item.company_id,
                "favor" to (item.is_favor <= 0),
            ),
        )
        viewModel.toggleCompanyFavorite(item.company_id, ShowToastAction)
    }
}
