/*
 * Does nothing until authReady is true; then a blank token sends the user to login.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun authReadyLoginRedirectSecond(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>,
) {
    if (!authReady.value) return
    if (token.value.isBlank()) {
        // Removing the current entry first means back does not return here.
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
