/*
 * Draws one labelled field for choosing a trade-order peer. Both branches only write true into the
 * caller-owned openSheet state, so the caller decides what opening means and when it resets. The
 * caller-supplied requester lets the caller scroll this field into view.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrelia.app.data.api.TradeOrderPeer

/**
 * Public top-level colour, used here for the prompt text.
 */
val Green = Color(0xFF11B658)

// Shows either the selected peer's name with a button, or a prompt that opens the
// selection when clicked.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SelectableRow(
    bringIntoViewRequester: BringIntoViewRequester,
    label: String,
    selectedPeer: TradeOrderPeer?,
    openSheet: MutableState<Boolean>
) {
    // The requester is attached to the outer Box, so a bringIntoView call on it scrolls the label
    // and row together.
    Box(
        modifier = Modifier.bringIntoViewRequester(bringIntoViewRequester),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = label,
                fontSize = 14.sp,
                color = Color(0xFF666666)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // A peer whose user_id is 0 is treated like no peer, so the prompt branch is shown.
            if (selectedPeer != null && selectedPeer.user_id != 0) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Null username gives an empty name. A blank username falls back to the id, so
                    // user_id 42 shows "用户42". Otherwise the username is shown unchanged.
                    val displayName = selectedPeer.username?.let {
                        if (it.isBlank()) "用户${selectedPeer.user_id}" else it
                    } ?: ""
                    // weight(1f) takes the leftover width, pushing the button to the row's end.
                    Text(
                        displayName,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF1D232F)
                    )
                    // Setting true when the value is already true is not a change, so repeated
                    // taps do nothing extra.
                    TextButton(onClick = { openSheet.value = true }) {

                    }
                }
            } else {
                // clickable comes before padding, so the 8dp vertical padding is part of the tap
                // area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            openSheet.value = true
                        }
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The prompt appends the label, so label "X" reads "点击选择X".
                    Text(
                        "点击选择${label}",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = Green
                    )
                    // The flexible spacer pushes the arrow to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color.Gray)
                }
            }
        }
    }

}
