/*
 * Provides reusable composable lambdas for the detail screen: a 16dp spacer, call and cancel
 * labels, and a contact title. Each lambda's receiver type limits where it can be passed.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
internal val detailSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}

/**
 * The RowScope receiver fits content slots such as a button body.
 */
internal val callLabel: @Composable RowScope.() -> Unit = {
    Text("拨打")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val contactTitle: @Composable () -> Unit = {
    Text("联系对方")
}
