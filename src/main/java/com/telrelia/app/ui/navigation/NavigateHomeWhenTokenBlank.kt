/*
 * When the token is blank, navigates to "home" so that only one "home" entry remains on the back
 * stack.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class NavigateHomeWhenTokenBlank(
    private val nav: NavHostController,
    private val token: State<String>
) {
    suspend fun run() {
        if (token.value.isBlank()) {
            nav.navigate("home") {
                // Inclusive pops the old "home" entry as well, and launchSingleTop stops a second
                // copy being stacked on top.
                popUpTo("home") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
