/*
 * Three swipe states: Pending before any direction is settled, then Horizontal or Vertical.
 */
package com.telrelia.app.ui.home

internal enum class SwipeIntent {
    Pending,
    Horizontal,
    Vertical,
}
