/*
 * Row-scoped composable value showing the delete-address text in grey, ready to pass directly as a
 * slot lambda.
 */
package com.telrelia.app.ui.address

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val deleteAddressLabel: @Composable RowScope.() -> Unit = {
    Text("删除地址", color = Color(0xFF999999))
}
