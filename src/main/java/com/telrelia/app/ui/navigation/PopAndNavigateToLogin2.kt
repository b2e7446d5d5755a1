/*
 * Swaps the current screen for login when auth is ready and no token is held.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

fun popAndNavigateToLogin2(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>,
) {
    if (!authReady.value) return
    if (token.value.isBlank()) {
        // Popping first removes the current entry, so back from login skips it.
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
