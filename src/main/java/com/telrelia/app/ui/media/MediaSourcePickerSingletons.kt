/*
 * Keeps stateless composable lambdas for the source picker's title, its cancel label and an empty
 * slot as shared instances.
 */
package com.telrelia.app.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object MediaSourcePickerSingletons {
    /**
     * Draws nothing.
     */
    val emptyContent: @Composable () -> Unit = {}
    val sourceTitle: @Composable () -> Unit = { Text("选择来源") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
}
