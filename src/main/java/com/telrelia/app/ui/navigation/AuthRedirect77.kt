/*
 * Once authReady is true and the token is blank, pops the current destination and navigates to the
 * route from Routes.login().
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

@Composable
internal fun AuthRedirect77(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>
) {
    LaunchedEffect(authReady.value, token.value) {
        if (!authReady.value) return@LaunchedEffect
        if (token.value.isBlank()) {
            // Popping first removes the current destination, so the back stack no longer holds it
            // beneath the login route.
            nav.popBackStack()
            nav.navigate(Routes.login())
        }
    }
}
