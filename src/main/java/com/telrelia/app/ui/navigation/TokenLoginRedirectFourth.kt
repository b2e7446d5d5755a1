/*
 * Redirects to login on a blank token, removing the current screen first.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun tokenLoginRedirectFourth(nav: NavHostController, token: State<String>) {
    if (token.value.isBlank()) {
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
