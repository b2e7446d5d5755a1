/*
 * Opens the login screen once auth state is ready and the token is blank.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

fun navigateToLoginSingleTop(
    nav: NavHostController,
    authReady: MutableState<Boolean>,
    token: State<String>,
) {
    // Until authReady is true, nothing happens, whatever the token holds.
    if (!authReady.value) return
    if (token.value.isBlank()) {
        // Single-top keeps a second login copy off the top of the stack.
        nav.navigate(Routes.login()) { launchSingleTop = true }
    }
}
