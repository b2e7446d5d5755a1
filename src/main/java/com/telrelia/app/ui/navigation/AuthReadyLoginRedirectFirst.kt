/*
 * Redirects to login once authReady is true and the token is blank.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun authReadyLoginRedirectFirst(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>,
) {
    if (!authReady.value) return
    if (token.value.isBlank()) {
        // Pops the current entry first, so login replaces this screen.
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
