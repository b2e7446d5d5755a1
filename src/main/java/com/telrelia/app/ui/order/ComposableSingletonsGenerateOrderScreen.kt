/*
 * Holds one shared composable, a 13 sp "更换" (change) label in the Green color, which a caller
 * places inside its own Row.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsGenerateOrderScreen {
    internal val changeLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "更换",
            color = Green,
            fontSize = 13.sp,
        )
    }
}
