/*
 * Once authReady is true, a blank or whitespace-only token triggers a login redirect.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun authReadyLoginRedirectThird(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>,
) {
    if (!authReady.value) return
    if (token.value.isBlank()) {
        // The pop before navigating swaps this screen for login.
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
