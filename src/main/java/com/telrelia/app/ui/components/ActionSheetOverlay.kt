/*
 * An action sheet drawn over its parent: a dimmed scrim that fills the parent and a white panel at
 * the bottom listing the entries, then a separate cancel row. A tap on an entry reports its index
 * through onSelect; the scrim and the cancel row call onDismiss.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entries are reported by their position in items, so the first label gives onSelect(0), and an
 * empty list leaves only the cancel row. onSelect is not followed by onDismiss here, so the caller
 * decides whether a selection closes the sheet.
 */
@Composable
internal fun ActionSheetOverlay(
    items: List<String>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scrim fills the parent, so the caller must place this overlay in a container that covers
    // the area to dim. A tap on the scrim dismisses with no ripple, because indication is null.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .navigationBarsPadding(),
        ) {
            // Dividers go between entries only: items A, B and C get two lines and none above A.
            // Each row's lambda captures its own index, so tapping C calls onSelect(2).
            items.forEachIndexed { index, label ->
                if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
                ActionSheetRow(label) { onSelect(index) }
            }
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(Color(0xFFF5F6F8)),
            )
            // Cancel sits below the grey band and calls onDismiss, so it never reports an index.
            ActionSheetRow("取消", onClick = onDismiss)
        }
    }
}

@Composable
private fun ActionSheetRow(label: String, onClick: () -> Unit) {
    // clickable comes before the vertical padding, so the touch target spans the full width plus
    // the 15dp above and below the text.
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        color = Color(0xFF1F2733),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}
