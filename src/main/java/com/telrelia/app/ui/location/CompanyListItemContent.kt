/*
 * Renders one company card of the location list from its index, and every entry must be a
 * CompanyListItem. Only the first card gets the local-tab fade overlay and no top gap. Callbacks
 * are remembered action objects. The distance text reads the shared user coordinates, so a
 * location update recomposes it.
 */
package com.telrelia.app.ui.location

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.ui.company.CompanyListRow
import com.telrelia.app.ui.company.formatCompanyDistanceKm
import com.telrelia.app.ui.home.HorizontalListSwipeGuard

class CompanyListItemContent(
    private val items: List<Any?>,
    private val onOpenCompany: (Int, String) -> Unit,
    private val tokenState: State<String>,
    private val onNeedLogin: () -> Unit,
    private val viewModel: LocationRecommendViewModel,
    private val onItemClick: (Int, String) -> Unit,
    private val infoSwipeGuard: HorizontalListSwipeGuard,
    private val userLat: MutableState<Double?>,
    private val userLng: MutableState<Double?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException for any other entry type, and the lookup throws if
        // index is past the end of the list.
        val item = items[index] as CompanyListItem
        // Index 0 gets the fade modifier and 0.dp top padding. Index 3 gets a plain Modifier with
        // CompanyCardSpacing on top.
        Box(
            modifier = Modifier
                .then(if (index == 0) overlapLocalTabFade(Modifier) else Modifier)
                .padding(top = if (index == 0) 0.dp else CompanyCardSpacing),
            propagateMinConstraints = false,
        ) {
            CompanyListRow(
                item = item,
                flatTop = index == 0,
                distanceText = formatCompanyDistanceKm(
                    userLat.value,
                    userLng.value,
                    item.latitude,
                    item.longitude,
                ),
                onClick = remember(item, onOpenCompany) { CompanyClickAction(item, onOpenCompany) },
                onFavoriteClick = remember(tokenState, onNeedLogin, item, viewModel) {
                    // With these keys the same action is kept across recompositions until the
                    // item, view model, token state or login callback changes.
                    FavoriteClickAction(onNeedLogin, item, viewModel, tokenState)
                },
                favoriteLoading = item.company_id in viewModel.favoriteUpdatingIds,
                onInfoClick = remember(onItemClick) { ItemClickAction(onItemClick) },
                infoSwipeGuard = infoSwipeGuard,
            )
        }
    }
}
