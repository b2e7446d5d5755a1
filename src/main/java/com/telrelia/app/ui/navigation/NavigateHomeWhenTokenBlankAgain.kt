/*
 * Navigates to "home" whenever the token is blank, rebuilding it as the single "home" entry on the
 * stack.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class NavigateHomeWhenTokenBlankAgain(
    private val nav: NavHostController,
    private val token: State<String>
) {
    suspend fun run() {
        if (token.value.isBlank()) {
            nav.navigate("home") {
                // Inclusive also removes the existing "home", and launchSingleTop prevents a
                // duplicate copy on top.
                popUpTo("home") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
