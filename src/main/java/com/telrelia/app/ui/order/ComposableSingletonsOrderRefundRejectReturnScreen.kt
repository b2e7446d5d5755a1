/*
 * Holds four fixed composables for a reject-return form: a close icon, a circular delete badge and
 * two grey 13 sp hint texts asking for a rejection reason. The two hints share color and size and
 * differ only in wording.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOrderRefundRejectReturnScreen {
    internal val lambda_1007212365: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
        )
    }

    /**
     * This is the same badge as the delete icons in the refund screens, but clipped to
     * CircleShape. Because the background comes before the padding, the circle is 20 dp wide
     * around the 16 dp icon.
     */
    internal val lambda_2078561897: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "删除",
            modifier = Modifier
                .background(Color(2566914048), CircleShape)
                .padding(2.dp)
                .size(16.dp),
            tint = Color.White,
        )
    }

    /**
     * This is the longer hint. It asks for a detailed rejection reason and says the platform keeps
     * evidence and helps protect the user's rights.
     */
    internal val lambda_991757726: @Composable (() -> Unit) = {
        Text(
            text = "请详细描述拒绝原因，平台将留存证据并协助您维权",
            color = Color(4289374890),
            fontSize = 13.sp,
        )
    }

    /**
     * This is the shorter hint, which only asks the user to fill in the rejection reason.
     */
    internal val lambda_341533699: @Composable (() -> Unit) = {
        Text(
            text = "请填写拒绝原因",
            color = Color(4289374890),
            fontSize = 13.sp,
        )
    }
}
