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
internal fun AuthRedirect69(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>
) {
    // Keyed on both values, so the check reruns whenever readiness or the token changes.
    LaunchedEffect(authReady.value, token.value) {
        if (!authReady.value) return@LaunchedEffect
        if (token.value.isBlank()) {
            nav.popBackStack()
            nav.navigate(Routes.login())
        }
    }
}
