/*
 * Holds one shared composable lambda that only draws AppBackIcon.
 */
package com.telrelia.app.ui.web

import androidx.compose.runtime.Composable
import com.telrelia.app.ui.components.AppBackIcon

internal val backIcon: @Composable () -> Unit = { AppBackIcon() }
