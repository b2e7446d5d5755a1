/*
 * Records a window's bar colors and status-bar icon lightness so they can be restored later.
 */
package com.telrelia.app.ui.components

data class WindowState(
    val statusBarColor: Int,
    val navigationBarColor: Int,
    val lightStatusBars: Boolean,
)
