/*
 * With no readiness gate, any blank token at call time sends the user to login.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun tokenLoginRedirectSecond(nav: NavHostController, token: State<String>) {
    if (token.value.isBlank()) {
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
