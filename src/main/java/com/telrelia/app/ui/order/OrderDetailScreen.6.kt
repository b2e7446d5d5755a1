/*
 * Renders the order's address header from one raw address string, which parseOrderAddress splits
 * into name, phone and address-line parts. Whether an address exists and the editable flag
 * together decide three things: the text shown, its colour, and where taps go. In editable mode
 * taps go to the caller's onClick. In read-only mode they go to openAmapNavigation, which gets the
 * parsed line and the optional coordinates.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Order address block: the address card with its hint, a navigation button, an address picker arrow
// and the name and phone line.
@Composable
fun OrderAddressTopBlock(
    address: String,
    latitude: Double?,
    longitude: Double?,
    editable: Boolean,
    emptyEditableHint: String,
    emptyReadonlyHint: String,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    val parsed = parseOrderAddress(address)
    val hasRaw = address.isNotBlank()
    // If parsing yields a blank line, the trimmed raw address is shown instead, so a non-blank
    // address always has something to display.
    val line = parsed.line.trim().ifBlank { address.trim() }
    // A blank address shows a placeholder hint, and the editable flag picks which of the two hints
    // appears.
    val displayMain = when {
        !hasRaw -> if (editable) emptyEditableHint else emptyReadonlyHint
        line.isBlank() -> address
        else -> line
    }
    // Blank parts are dropped before joining with two spaces, so a lone phone shows without
    // padding. If both parts are blank the result is empty and the second row is skipped.
    val nameLine = listOf(parsed.name, parsed.phone).filter { it.isNotBlank() }.joinToString("  ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(androidx.compose.ui.graphics.Color.White)
            .then(
                when {
                    // The whole block is tappable only when the address is empty and editable, or
                    // filled and read-only. An editable block that already has an address gets no
                    // block-level click, so the arrow icon is its only way to reach onClick.
                    !hasRaw && editable -> Modifier.clickable(onClick = onClick)
                    line.isNotBlank() && !editable -> Modifier.clickable {
                        openAmapNavigation(ctx, line, latitude, longitude)
                    }
                    else -> Modifier
                }
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = androidx.compose.ui.graphics.Color(0xFF333333),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the text all leftover width, keeping the button or arrow pinned at
            // the right.
            Text(
                text = displayMain,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = if (!hasRaw) androidx.compose.ui.graphics.Color(0xFFBBBBBB) else androidx.compose.ui.graphics.Color(0xFF1D232F),
                lineHeight = 22.sp,
            )
            // Uses the same condition as the block click, so the button and the block both open
            // navigation with identical arguments.
            if (line.isNotBlank() && !editable) {
                Spacer(modifier = Modifier.width(8.dp))
                OrderBarOutlined(
                    text = "导航",
                    primary = false,
                    onClick = { openAmapNavigation(ctx, line, latitude, longitude) },
                    compact = true,
                )
            }
            if (editable) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowRight,
                    contentDescription = "选择地址",
                    modifier = Modifier
                        .clickable(onClick = onClick)
                        .size(20.dp),
                    tint = androidx.compose.ui.graphics.Color(0xFFCCCCCC),
                )
            }
        }
        if (nameLine.isNotBlank()) {
            Text(
                text = nameLine,
                fontSize = 13.sp,
                color = androidx.compose.ui.graphics.Color(0xFF666666),
                modifier = Modifier.padding(start = 28.dp, top = 6.dp),
            )
        }
    }
}
