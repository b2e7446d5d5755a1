/*
 * Reads both states once per call, so a later change to readiness or token only triggers a
 * redirect if this function is invoked again.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/** Once auth is ready and the token is blank, pop the current entry and go to login. */
internal suspend fun authRedirectEffect1(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>
) {
    // Waiting for readiness stops a token that has not loaded yet from being treated as logged
    // out.
    if (!authReady.value) return
    val t = token.value
    if (t.isBlank()) {
        // Popping first means back from login skips this screen.
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
