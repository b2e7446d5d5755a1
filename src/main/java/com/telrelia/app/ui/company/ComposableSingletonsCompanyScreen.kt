/*
 * Holds fixed composable lambdas for the company screen: empty placeholders, plain and white back
 * icons, a white add icon, and labels for the return, call and cancel buttons. Each is created
 * once as an object property and reused.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrelia.app.ui.components.AppBackIcon

internal object ComposableSingletonsCompanyScreen {
    /**
     * Placeholder lambdas like this one and emptyContentLambda draw nothing, so a slot given them
     * stays blank while still receiving a non-null lambda.
     */
    val emptyTopBarLambda: @Composable () -> Unit = {}
    val backIconLambda: @Composable () -> Unit = {
        AppBackIcon()
    }
    val emptyContentLambda: @Composable () -> Unit = {}
    /**
     * Draws the same AppBackIcon as backIconLambda, except that it passes a white tint.
     */
    val backIconWhiteLambda: @Composable () -> Unit = {
        AppBackIcon(color = Color.White)
    }
    /**
     * The icon is fixed at 26.dp and white, and its contentDescription gives screen readers a
     * spoken label.
     */
    val publishIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "发布供求",
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }
    /**
     * Only the return label sets its own color and size (white, 15.sp), and the call and cancel
     * labels keep the defaults.
     */
    val backButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("返回", color = Color.White, fontSize = 15.sp)
    }
    val callButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("拨打")
    }
    val cancelButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }
}
