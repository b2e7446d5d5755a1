/*
 * Replaces the current screen with the login route whenever the token is blank; a non-blank token
 * leaves navigation untouched.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class PopToLoginWhenTokenBlank(
    private val nav: NavHostController,
    private val token: State<String>
) {
    suspend fun run() {
        if (token.value.isBlank()) {
            // Popping first removes the current entry, so back from login does not return to it.
            nav.popBackStack()
            nav.navigate(Routes.login())
        }
    }
}
