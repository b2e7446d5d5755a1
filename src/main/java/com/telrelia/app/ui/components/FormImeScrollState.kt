/*
 * Immutable bundle of a host with its padding flag and sizes, built by rememberFormImeScroll.
 */
package com.telrelia.app.ui.components

import androidx.compose.ui.unit.Dp

data class FormImeScrollState(
    val host: FormImeScrollHost,
    val needScrollPad: Boolean,
    val scrollPad: Dp,
    val bottomSpacer: Dp,
)
