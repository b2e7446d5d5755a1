/*
 * Holds one shared composable lambda that draws the back icon tinted white.
 */
package com.telrelia.app.ui.publish

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telrelia.app.ui.components.AppBackIcon

internal val appBackIconLambda: @Composable () -> Unit =
    @Composable { AppBackIcon(color = Color.White) }
