/*
 * If the token is blank, drops the current screen and opens the login route; otherwise it does
 * nothing.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class PopToLoginWhenTokenBlankSecond(
    private val nav: NavHostController,
    private val token: State<String>
) {
    suspend fun run() {
        if (token.value.isBlank()) {
            // The pop comes before navigate so that login takes the popped screen's place.
            nav.popBackStack()
            nav.navigate(Routes.login())
        }
    }
}
