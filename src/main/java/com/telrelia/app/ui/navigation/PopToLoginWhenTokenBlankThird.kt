/*
 * With a blank token, swaps the top back-stack entry for the login route; a non-blank token
 * changes nothing.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class PopToLoginWhenTokenBlankThird(
    private val nav: NavHostController,
    private val token: State<String>
) {
    suspend fun run() {
        if (token.value.isBlank()) {
            // Without this pop, the current screen would stay under login and back would reach it
            // again.
            nav.popBackStack()
            nav.navigate(Routes.login())
        }
    }
}
