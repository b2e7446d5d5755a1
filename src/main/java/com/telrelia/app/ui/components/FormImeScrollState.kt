/*
 * Immutable bundle of a host with its padding flag and sizes, constructed only inside this class.
 */
package com.telrelia.app.ui.components

import androidx.compose.ui.unit.Dp

data class FormImeScrollState private constructor(
    val host: FormImeScrollHost,
    val needScrollPad: Boolean,
    val scrollPad: Dp,
    val bottomSpacer: Dp,
)
