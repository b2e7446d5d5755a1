/*
 * Holds fixed composable lambdas for the user profile screen: empty placeholders, back arrows,
 * call and cancel labels, a call-phone label, and a white add icon. Each lambda is created once as
 * an object property.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsUserProfileScreen {
    val emptyTopBarLambda: @Composable () -> Unit = {}
    /**
     * Builds the back arrow straight from the auto-mirrored ArrowBack icon, which flips in
     * right-to-left layouts, rather than through AppBackIcon. The string "返回" is its
     * contentDescription.
     */
    val backIconLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
    val callButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("拨打")
    }
    val cancelButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }
    val emptyContentLambda: @Composable () -> Unit = {}
    /**
     * Takes no RowScope receiver, unlike the button labels above, so it fits plain composable
     * slots.
     */
    val callPhoneLabelLambda: @Composable () -> Unit = {
        Text("拨打电话")
    }
    val backIconWhiteLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White)
    }
    /**
     * Matches the company screen's publish icon in vector, size, tint and description.
     */
    val publishIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "发布供求",
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }
}
