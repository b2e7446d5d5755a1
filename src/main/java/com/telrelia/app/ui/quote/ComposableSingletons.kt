/*
 * Keeps a single shared composable lambda that draws the app's back icon.
 */
package com.telrelia.app.ui.quote

import androidx.compose.runtime.Composable
import com.telrelia.app.ui.components.AppBackIcon

internal object ComposableSingletons {
    internal val backIcon: @Composable () -> Unit = { AppBackIcon() }
}
