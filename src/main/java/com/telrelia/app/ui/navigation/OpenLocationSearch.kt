/*
 * Opens the search in "location" mode with the given keyword and type, adding the city code from
 * ensureLocationCityCode and the current city name.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

private class OpenLocationSearch(
    private val nav: NavHostController,
    private val keyword: String,
    private val type: Int,
    private val currentCityCode: MutableState<Long?>,
    private val currentCity: MutableState<String>
) {
    suspend fun run() {
        // ensureLocationCityCode receives the MutableState itself, not its value, while
        // currentCity is read once when the call is made.
        openSearch(nav, keyword, type, "location", ensureLocationCityCode(currentCityCode), currentCity.value)
    }
}
