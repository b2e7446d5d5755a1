/*
 * Asks an optional callback whether a horizontal drag delta should be blocked; with no callback,
 * nothing is blocked.
 */
package com.telrelia.app.ui.home

class HorizontalListSwipeGuard {
    var blockEvaluator: ((horizontalDelta: Float) -> Boolean)? = null

    fun shouldBlock(dx: Float): Boolean =
        blockEvaluator?.invoke(dx) == true
}
