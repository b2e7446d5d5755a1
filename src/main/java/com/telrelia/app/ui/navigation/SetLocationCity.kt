/*
 * Saves the chosen location city name and optional code to app preferences.
 */
package com.telrelia.app.ui.navigation

import com.telrelia.app.TelreliaApp

suspend fun setLocationCity(next: String, nextCode: Long?) {
    // Failures while persisting the city are ignored.
    runCatching { TelreliaApp.instance.appPrefsStore.setLocationCity(next, nextCode) }
}
