/*
 * Holds two fixed composable lambdas for the complaint submit screen, a description hint text and
 * a delete badge icon, each created once and shared.
 */
package com.telrelia.app.ui.complaint

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsComplaintSubmitScreen {
    /**
     * Hint text in HintColor at 14sp, asking the user to describe the situation so support can
     * handle it faster.
     */
    internal val descriptionPlaceholder: @Composable () -> Unit = {
        Text(
            text = "描述具体情况，方便客服更快处理",
            color = HintColor,
            fontSize = 14.sp
        )
    }

    /**
     * Background comes before padding, so the translucent black shape covers the 16dp icon plus
     * 2dp per side, 20dp in all. The 12dp radius is clamped to half of 20dp, which makes the badge
     * round.
     */
    internal val deleteBadge: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "删除",
            modifier = Modifier
                .background(
                    color = Color(0x99000000),
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(2.dp)
                .size(16.dp),
            tint = Color.White
        )
    }
}
