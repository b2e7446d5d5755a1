/*
 * Holds one step of an order's progress display: its label, whether it is current or done, and its
 * accent colour.
 */
package com.telrelia.app.ui.order

import androidx.compose.ui.graphics.Color

data class OrderProgressStep(val label: String, val current: Boolean, val done: Boolean, val accent: Color)
