/*
 * Wraps AppBackIcon, called with its default arguments, as this subpage's back icon.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.Composable

@Composable
private fun MineSubPageBackIcon() {
    AppBackIcon()
}
