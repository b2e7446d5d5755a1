/*
 * Once pickedReady is true, reads the picked region from this entry's saved state and applies its
 * city code and name as the search city filter.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.telrelia.app.ui.location.consumePickedRegionOrClear
import com.telrelia.app.ui.search.SearchResultViewModel

internal fun pickedRegionCityFilter(
    entry: NavBackStackEntry,
    pickedReady: State<Boolean>,
    resultVm: SearchResultViewModel,
) {
    if (!pickedReady.value) return
    val region = entry.savedStateHandle.consumePickedRegionOrClear()
    // On null the existing city filter is left unchanged.
    if (region != null) {
        resultVm.setCityFilter(region.cityCode, region.cityName)
    }
}
