/*
 * A closed set of three swipe targets, so a when over them can cover every case.
 */
package com.telrelia.app.ui.home

internal sealed interface MainSwipeTarget {
    data object Quote : MainSwipeTarget
    data object Home : MainSwipeTarget
    data object Company : MainSwipeTarget
}
