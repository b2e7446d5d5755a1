/*
 * Opens the search in "location" mode with the given keyword and type, adding the city code from
 * ensureLocationCityCode and the current city name.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class OpenLocationSearch(
    private val nav: NavHostController,
    private val keyword: String,
    private val type: Int,
    private val currentCityCode: MutableState<Long?>,
    private val currentCity: MutableState<String>
) {
    suspend fun run() {
        // ensureLocationCityCode receives the MutableState itself, not its value, while
        // currentCity is read once when the call is made.
        nav.openSearch(keyword, type, "location", ensureLocationCityCode(currentCityCode), currentCity.value)
    }
}

/*
 * Opens search results for the user's location, using the stored city name and a city code
 * resolved before navigating, with the keyword and type.
 */
suspend fun openLocationSearch(
    nav: NavHostController,
    keyword: String,
    type: Int,
    currentCityCode: MutableState<Long?>,
    currentCity: MutableState<String>,
) {
    val code = ensureLocationCityCode(currentCityCode)
    nav.openSearchResult(
        keyword = keyword,
        type = type,
        source = "location",
        cityCode = code,
        cityName = currentCity.value,
    )
}
