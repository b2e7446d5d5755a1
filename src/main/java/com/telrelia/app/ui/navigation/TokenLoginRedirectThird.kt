/*
 * Pops the current entry and opens login when the token value is blank.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun tokenLoginRedirectThird(nav: NavHostController, token: State<String>) {
    if (token.value.isBlank()) {
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
