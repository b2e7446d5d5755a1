/*
 * Bundles a load-more check's flags, trigger key and pixel distances into one value compared field
 * by field.
 */
package com.telrelia.app.ui.components

internal data class LoadMoreSnapshot(
    val enabled: Boolean,
    val loadingMore: Boolean,
    val triggerKey: Any?,
    val rearmOnKeyChange: Boolean,
    val remainingPx: Int,
    val thresholdPx: Int,
)
