/*
 * Sends the user to the login route only once authReady is true and the token is blank, replacing
 * the current screen.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class LoginRedirectWhenAuthReady(
    private val nav: NavHostController,
    private val authReady: MutableState<Boolean>,
    private val token: State<String>
) {
    suspend fun run() {
        // Returning early while authReady is false means a blank token alone never triggers
        // navigation.
        if (!authReady.value) return
        if (token.value.isBlank()) {
            nav.popBackStack()
            nav.navigate(Routes.login())
        }
    }
}
