/*
 * Renders one emoji string as a centered, tappable grid cell, and tapping passes that same string
 * to onPick.
 */
package com.telrelia.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmojiPanelItem(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index past the end of items throws here.
        val s = items[index]
        // Padding comes after clickable, so the tap area covers the full width and the vertical
        // padding, not just the glyph.
        Text(
            text = s,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(s) }
                .padding(vertical = 6.dp),
            fontSize = 26.sp,
            textAlign = TextAlign.Center,
        )
    }
}
