/*
 * Gated by authReady, then a blank token replaces the current screen with login.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun authReadyLoginRedirectFourth(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>,
) {
    if (!authReady.value) return
    if (token.value.isBlank()) {
        // The order matters: pop, then push login.
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
