/*
 * Opens search results for the user's location, using the stored city name and a city code
 * resolved before navigating, with the keyword and type.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

suspend fun openLocationSearch(
    nav: NavHostController,
    keyword: String,
    type: Int,
    currentCityCode: MutableState<Long?>,
    currentCity: MutableState<String>,
) {
    val code = ensureLocationCityCode(currentCityCode)
    openSearchResult(
        nav,
        keyword = keyword,
        type = type,
        source = "location",
        cityCode = code,
        cityName = currentCity.value,
    )
}
