/*
 * Provides two fixed lazy-list item bodies, each an 8 dp tall strip, which differ only in whether
 * the strip is painted.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsOrderListScreen {
    /**
     * The background comes after the size modifiers, so the white paint covers the whole
     * full-width, 8 dp tall box.
     */
    internal val lambda_352524416: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(Color.White),
        )
    }

    /**
     * Spacer draws nothing, so whatever lies behind the list shows through this gap, unlike the
     * white Box above.
     */
    internal val lambda_1059772105: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(8.dp))
    }
}
