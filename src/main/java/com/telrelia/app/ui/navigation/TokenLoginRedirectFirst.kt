/*
 * Replaces the current screen with login whenever the token is blank or whitespace-only.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun tokenLoginRedirectFirst(nav: NavHostController, token: State<String>) {
    if (token.value.isBlank()) {
        nav.popBackStack()
        nav.navigate(Routes.login())
    }
}
