/*
 * Three swipe states: Pending before any direction is settled, then Horizontal or Vertical.
 */
package com.telrelia.app.ui.home

private enum class SwipeIntent {
    Pending,
    Horizontal,
    Vertical,
}
