/*
 * Holds fixed composable lambdas for the crash-log screen's top bar: a title text, a back icon,
 * and refresh, share and delete icons whose second argument is the content description read by
 * accessibility services. Because they are top-level vals, each lambda is created once and reused
 * on every recomposition.
 */
package com.telrelia.app.ui.debug

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telrelia.app.ui.components.AppBackIcon

internal val crashLogTitle: @Composable () -> Unit = {
    Text("崩溃日志")
}

internal val crashLogBackIcon: @Composable () -> Unit = {
    AppBackIcon()
}

internal val crashLogRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "刷新")
}

internal val crashLogShareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, "分享")
}

internal val crashLogDeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "清除")
}
