/*
 * If the token is blank, goes to "home", first clearing any earlier "home" entry and everything
 * above it.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class NavigateHomeWhenTokenBlankThird(
    private val nav: NavHostController,
    private val token: State<String>
) {
    suspend fun run() {
        if (token.value.isBlank()) {
            nav.navigate("home") {
                // The popUpTo with inclusive and launchSingleTop together leave exactly one "home"
                // entry after the navigation.
                popUpTo("home") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
