/*
 * Tracks which form field has focus and turns focus events into a counter that the form watches in
 * order to scroll. onFieldFocused and its two wrappers store the field's requester, coordinates
 * and mode in Compose state, then increment the token after a 40 ms debounce if the boost is still
 * set. markBlurred clears the boost only after 320 ms and only if the keyboard is hidden, so
 * moving focus between fields in that window cancels the pending blur. The form registers the
 * submit bar, viewport and content-bottom coordinates, which submitTop and
 * isRemainingPageFullyVisible read in window space.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns scroll-to-field state for a form: remembers the focused field and bumps
 * [requestToken] so the form can scroll it into view.
 */
class FormImeScrollHost(
    val scrollState: ScrollState,
    private val scope: CoroutineScope,
    private val keyboardVisible: () -> Boolean,
) {
    /**
     * Set to true on every focus and cleared only by the delayed blur check; the debounced scroll
     * fires only while it is true.
     */
    var focusedBoost: Boolean by mutableStateOf(false)
        internal set

    /**
     * Only ever incremented and exposed as requestToken, so each change is a new request and
     * observers should react to changes rather than to particular values.
     */
    private var scrollRequest: Int by mutableIntStateOf(0)

    private var scrollMode: FormImeScrollMode by mutableStateOf(FormImeScrollMode.AboveSubmit)

    /**
     * Kept so that a later focus or blur can cancel the blur that is still pending.
     */
    private var blurJob: Job? = null
    /**
     * Kept so that rapid focus calls replace one another instead of stacking up.
     */
    private var focusDebounceJob: Job? = null

    /** Requester of the focused field. */
    private var pendingRequester: BringIntoViewRequester? by mutableStateOf(null)

    fun snapshotMode(): FormImeScrollMode = scrollMode

    /** Coordinates of the focused field. */
    private var pendingFieldCoords: LayoutCoordinates? by mutableStateOf(null)

    /** Lazily resolves the focused field's coordinates; preferred over [pendingFieldCoords]. */
    private var pendingFieldCoordsProvider: (() -> LayoutCoordinates?)? by mutableStateOf(null)

    /** Coordinates of the submit row. */
    var submitBarCoords: LayoutCoordinates? by mutableStateOf(null)

    /** Form scroll content viewport. */
    var viewportCoords: LayoutCoordinates? by mutableStateOf(null)

    /** Bottom edge of the scrollable form content. */
    var formContentBottomCoords: LayoutCoordinates? by mutableStateOf(null)

    var peekBelowPx: Float = 0f

    /** Extra bottom padding added for scrolling; not counted as remaining page content. */
    var extraScrollPadPx: Float = 0f

    /**
     * Tries the provider first and falls back to the stored coordinates, treating detached results
     * as absent; returns null when neither one is attached.
     */
    fun resolveFieldCoords(): LayoutCoordinates? {
        val provider = pendingFieldCoordsProvider
        if (provider != null) {
            val provided = provider().takeIf { it?.isAttached == true }
            if (provided != null) return provided
        }
        return pendingFieldCoords?.takeIf { it.isAttached }
    }

    val requestToken: Int get() = scrollRequest

    fun submitTop(): Float? =
        submitBarCoords?.takeIf { it.isAttached }?.boundsInWindow()?.top

    /**
     * True when the form can barely scroll any more and its content bottom sits above
     * the submit bar (or the viewport bottom when there is no submit bar).
     */
    fun isRemainingPageFullyVisible(): Boolean {
        // The scroll range left after subtracting the extra padding must be at most 8 px. For
        // example, maxValue 100 with 95 px of padding leaves 5 and passes.
        if ((scrollState.maxValue - extraScrollPadPx).coerceAtLeast(0f) > 8f) return false
        // A missing or detached viewport or content bottom counts as fully visible.
        val viewport = viewportCoords?.takeIf { it.isAttached } ?: return true
        val limit = submitTop() ?: viewport.boundsInWindow().bottom
        val contentBottom = formContentBottomCoords?.takeIf { it.isAttached }?.boundsInWindow() ?: return true
        // Requires a net 10 px gap. With the limit at 900, a content bottom of 890 passes and 891
        // fails.
        return contentBottom.bottom <= limit - 12f + 2f
    }

    fun onFieldFocused(
        requester: BringIntoViewRequester? = null,
        mode: FormImeScrollMode = FormImeScrollMode.AboveSubmit,
        fieldCoords: LayoutCoordinates? = null,
        fieldCoordsProvider: (() -> LayoutCoordinates?)? = null,
        ensureBottomProvider: (() -> LayoutCoordinates?)? = null,
    ) {
        blurJob?.cancel()
        blurJob = null
        focusedBoost = true
        scrollMode = mode
        pendingRequester = requester
        pendingFieldCoords = fieldCoords
        pendingFieldCoordsProvider = fieldCoordsProvider
        // 合并 focus 过渡中多次变化，只触发一次滚动（避免跳动）
        focusDebounceJob?.cancel()
        // Two focus calls within 40 ms cancel the first job, so only one increment happens.
        focusDebounceJob = scope.launch {
            delay(40)
            // Skips the increment if a blur has already cleared the boost.
            if (focusedBoost) scrollRequest++
        }
    }

    fun requestScroll(
        mode: FormImeScrollMode = FormImeScrollMode.AboveSubmit,
        requester: BringIntoViewRequester? = null,
        fieldCoords: LayoutCoordinates? = null,
        fieldCoordsProvider: (() -> LayoutCoordinates?)? = null,
        ensureBottomProvider: (() -> LayoutCoordinates?)? = null,
    ) {
        onFieldFocused(requester, mode, fieldCoords, fieldCoordsProvider, ensureBottomProvider)
    }

    /** Focuses a field in [FormImeScrollMode.AlignTop] mode. */
    fun onFieldFocusedAlignTop(
        fieldCoords: LayoutCoordinates? = null,
        fieldCoordsProvider: (() -> LayoutCoordinates?)? = null,
        requester: BringIntoViewRequester? = null,
    ) {
        onFieldFocused(
            requester = requester,
            mode = FormImeScrollMode.AlignTop,
            fieldCoords = fieldCoords,
            fieldCoordsProvider = fieldCoordsProvider,
        )
    }

    fun markBlurred() {
        blurJob?.cancel()
        blurJob = scope.launch {
            delay(320)
            // Keeps the boost while the keyboard is still showing.
            if (keyboardVisible()) return@launch
            focusedBoost = false
        }
    }
}
