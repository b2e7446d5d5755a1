/*
 * Holds the state and logic behind a form that rejects a return and refunds one order item, using
 * a view model built for that order and item. The screen composable loads the detail once, keeps
 * the reason, note, contact and picked image as local state, decides whether submission is
 * allowed, and turns the inputs into a payload for the view model. Keyboard-scroll helpers keep a
 * frozen scroll height for each orientation, a lock that only one request can hold, and an IME
 * timeline controller that, once armed for a task, turns each composition's inset readings into an
 * epoch. The payload builder reads the picked document's name, type and bytes through the content
 * resolver.
 */
package com.telrelia.app.ui.order

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * orderId and itemId key the view model factory; onRefundCompleted fires after the view model's
 * completion flag has been consumed.
 */
@Composable
fun OrderRefundRejectReturnScreen(
    orderId: Long,
    itemId: Long,
    onBack: () -> Unit,
    onRefundCompleted: () -> Unit = {}
) {
    // viewModel() returns any existing instance of this class from the owner's store, so the
    // factory only takes effect the first time.
    val viewModel: OrderRefundRejectReturnViewModel = viewModel(
        factory = OrderRefundRejectReturnViewModel.factory(
            orderId = orderId,
            itemId = itemId
        )
    )
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Rebuilt whenever the configuration object changes, such as on rotation, so the container
    // reflects the current screen size.
    val screenContainerSize = remember(configuration) {
        TopLevelKeyboardScrollContainer.fromConfiguration(
            density = density,
            configuration = configuration
        )
    }
    val screenScrollState = rememberScrollState()
    val scrollRequestLock = remember {
        TopLevelKeyboardScrollRequestLock()
    }
    val screenBringIntoViewRequester = remember {
        BringIntoViewRequester()
    }
    // Stays null until a viewport height is stored, and freeze then receives null.
    val screenViewportHeightPx = remember {
        mutableStateOf<Float?>(null)
    }
    val screenContentOffsetInViewportPx = remember {
        mutableStateOf(Offset.Zero)
    }
    val screenImeTimelineController = rememberScreenInitiatedImeTimelineController()
    // Reads the viewport height at the moment of the call, so freezing before any measurement
    // passes null.
    val freezeInitialScreenScrollHeight = { orientation: Int ->
        screenContainerSize.freeze(
            orientation = orientation,
            viewportHeightPx = screenViewportHeightPx.value
        )
    }
    // Frozen once for the starting orientation; after that only resolveStableScreenScrollHeight
    // replaces it.
    var initialScreenLayoutHeightPx by remember {
        mutableStateOf(
            freezeInitialScreenScrollHeight(
                configuration.orientation
            )
        )
    }
    var initialScreenLayoutOrientation by remember {
        mutableStateOf(configuration.orientation)
    }
    // Returns the cached height while the orientation is unchanged. On a new orientation it
    // freezes again and stores both the orientation and the height, so for example the first
    // landscape call after portrait freezes a new height and later landscape calls reuse it.
    val resolveStableScreenScrollHeight = { orientation: Int ->
        if (initialScreenLayoutOrientation == orientation) {
            initialScreenLayoutHeightPx
        } else {
            val frozenHeight = freezeInitialScreenScrollHeight(
                orientation
            )
            initialScreenLayoutOrientation = orientation
            initialScreenLayoutHeightPx = frozenHeight
            frozenHeight
        }
    }
    val uiState by viewModel.uiState.collectAsState()
    var reasonExpanded by remember {
        mutableStateOf(false)
    }
    var selectedReason by remember {
        mutableStateOf("")
    }
    var selectedNote by remember {
        mutableStateOf("")
    }
    var selectedContact by remember {
        mutableStateOf("")
    }
    var selectedImageUri by remember {
        mutableStateOf<Uri?>(null)
    }
    val rejectReturnAnchor = remember {
        BringIntoViewRequester()
    }
    val reasonField = remember {
        BringIntoViewRequester()
    }
    val reasonFocusRequester = remember {
        FocusRequester()
    }
    var reasonCoordinates by remember {
        mutableStateOf<LayoutCoordinates?>(null)
    }
    val noteField = remember {
        BringIntoViewRequester()
    }
    val noteFocusRequester = remember {
        FocusRequester()
    }
    var noteCoordinates by remember {
        mutableStateOf<LayoutCoordinates?>(null)
    }
    val contactField = remember {
        BringIntoViewRequester()
    }
    val contactFocusRequester = remember {
        FocusRequester()
    }
    var contactCoordinates by remember {
        mutableStateOf<LayoutCoordinates?>(null)
    }
    val imageField = remember {
        BringIntoViewRequester()
    }
    // OpenDocument yields null on cancel, so cancelling keeps any earlier pick instead of clearing
    // it.
    val uploadImagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                selectedImageUri = uri
            }
        }
    )
    // Runs after every successful composition and passes the current IME and navigation-bar
    // bottom insets; the controller ignores them until it is armed.
    SideEffect {
        screenImeTimelineController.processSnapshot(
            WindowInsets.ime.getBottom(density),
            WindowInsets.navigationBars.getBottom(density)
        )
    }
    // Keyed on Unit, so the detail loads once when the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadDetail()
    }
    // Reapplied whenever the orientation or the frozen height changes, so the container's fallback
    // matches the pair in use.
    LaunchedEffect(
        configuration.orientation,
        initialScreenLayoutHeightPx
    ) {
        screenContainerSize.applyFallback(
            configuration.orientation,
            initialScreenLayoutHeightPx
        )
    }
    LaunchedEffect(
        uiState.isSubmitting,
        uiState.isCompleted,
        uiState.actionErrorMessage
    ) {
        // Completion is handled only when nothing is submitting, completion is set, and the error
        // is null or blank; consumeCompleted is called before onRefundCompleted, so the view model
        // is told first even if the callback leaves this screen.
        if ((!uiState.isSubmitting
                    && uiState.isCompleted) && uiState.actionErrorMessage.isNullOrBlank()
        ) {
            viewModel.consumeCompleted()
            onRefundCompleted()
        }
    }

    // Scrolls the requested reject-return field into view and moves focus to it.
    fun locateRejectReturnField(target: RejectReturnFieldTarget) {
        // Runs in the composition's scope because bringIntoView suspends. The note field is
        // scrolled into view before it gets focus, while every other target only scrolls to the
        // shared anchor and moves no focus.
        scope.launch {
            when (target) {
                RejectReturnFieldTarget.OTHER_REASON -> {
                    noteField.bringIntoView()
                    noteFocusRequester.requestFocus()
                }
                else -> rejectReturnAnchor.bringIntoView()
            }
        }
    }

    val dismissReasonMenu = {
        reasonExpanded = false
    }
    // Choosing any reason closes the menu; choosing "其它" also scrolls to and focuses the note
    // field, because that choice makes the note required.
    val selectReason = { reason: String ->
        selectedReason = reason
        reasonExpanded = false
        if (reason == "其它") {
            locateRejectReturnField(RejectReturnFieldTarget.OTHER_REASON)
        }
    }
    val isOtherReasonSelected = selectedReason == "其它"
    val isEvidenceRequired = isOtherReasonSelected
    // Reason and contact are always required; with "其它" selected, a non-blank note and a picked
    // image are required too. For example, reason "其它" with contact filled but a blank note gives
    // false.
    val canSubmit =
        selectedReason.isNotBlank()
                && selectedContact.isNotBlank()
                && (if (isEvidenceRequired) {
            selectedNote.isNotBlank()
        } else {
            true
        })
                && (if (isEvidenceRequired) {
            selectedImageUri != null
        } else {
            true
        })
    // Reads the field values when it is called, so the payload reflects the form as it stands at
    // submission.
    val submitRejectAndRefund = {
        viewModel.submitRejectAndRefund(
            buildRejectReturnPayload(
                context = context,
                selectedReason = selectedReason,
                selectedContact = selectedContact,
                selectedNote = selectedNote,
                selectedImageUri = selectedImageUri
            )
        )
    }
}

/**
 * Allows at most one holder at a time, identified by an anchor key together with the source
 * signature and IME epoch it was acquired for.
 */
private class TopLevelKeyboardScrollRequestLock {
    var holderAnchorKey: Int? = null
        private set

    var sourceSignature: String? = null
        private set

    var imeTimelineEpoch: Long? = null
        private set

    val isLocked: Boolean
        get() = holderAnchorKey != null

    /**
     * True only when all three values equal those stored by acquire; with no holder it is always
     * false.
     */
    fun matches(
        anchorKey: Int,
        sourceSignature: String,
        imeTimelineEpoch: Long
    ): Boolean {
        return holderAnchorKey == anchorKey &&
            this.sourceSignature == sourceSignature &&
            this.imeTimelineEpoch == imeTimelineEpoch
    }

    /**
     * Fails and changes nothing while any holder exists, even one with the same anchor key, so the
     * holder must release first.
     */
    fun acquire(
        anchorKey: Int,
        sourceSignature: String,
        imeTimelineEpoch: Long
    ): Boolean {
        if (holderAnchorKey != null) {
            return false
        }

        holderAnchorKey = anchorKey
        this.sourceSignature = sourceSignature
        this.imeTimelineEpoch = imeTimelineEpoch
        return true
    }

    /**
     * A null key clears the lock whoever holds it; a non-null key clears it only for the current
     * holder, so a release from any other anchor is ignored.
     */
    fun release(anchorKey: Int?) {
        if (anchorKey == null || holderAnchorKey == anchorKey) {
            holderAnchorKey = null
            sourceSignature = null
            imeTimelineEpoch = null
        }
    }

    fun reset() {
        holderAnchorKey = null
        sourceSignature = null
        imeTimelineEpoch = null
    }
}

/**
 * Keeps one controller across recompositions and resets it on dispose, so it drops its owning task
 * when it leaves the composition.
 */
@Composable
private fun rememberScreenInitiatedImeTimelineController(): ScreenInitiatedImeTimelineController {
    val controller = remember {
        ScreenInitiatedImeTimelineController()
    }

    DisposableEffect(controller) {
        onDispose {
            controller.reset()
        }
    }

    return controller
}

/**
 * Feeds inset snapshots into an ImeStateTimeline and exposes the resulting epoch as Compose state,
 * so readers of timelineEpoch recompose when it changes. Snapshots are accepted only after
 * armForTaskIfNeeded has set an owning task.
 */
private class ScreenInitiatedImeTimelineController {
    private var ownerTaskId: Int? = null
    private val imeStateTimeline = ImeStateTimeline()
    var timelineEpoch by mutableStateOf(imeStateTimeline.snapshot().epoch)
        private set

    /**
     * Arming again for the same task does nothing; a different task takes ownership and records
     * the current insets at once, so the epoch reflects the present keyboard state.
     */
    fun armForTaskIfNeeded(taskId: Int, imeTop: Int, navigationTop: Int) {
        if (ownerTaskId == taskId) {
            return
        }
        ownerTaskId = taskId
        syncSnapshot(imeTop = imeTop, navigationTop = navigationTop)
    }

    /**
     * Without an owner the snapshot is dropped and timelineEpoch stays as it was.
     */
    fun processSnapshot(imeTop: Int, navigationTop: Int) {
        if (ownerTaskId == null) {
            return
        }
        val transition = imeStateTimeline.process(ImeStateSnapshot(top = imeTop, navigationTop = navigationTop))
        timelineEpoch = transition.current.epoch
    }

    /**
     * Clears only the owner; the timeline and the last published epoch are kept.
     */
    fun reset() {
        ownerTaskId = null
    }

    private fun syncSnapshot(imeTop: Int, navigationTop: Int) {
        val transition = imeStateTimeline.process(ImeStateSnapshot(top = imeTop, navigationTop = navigationTop))
        timelineEpoch = transition.current.epoch
    }
}

/**
 * True for sources that have a sequence id and are neither animated nor opening the IME.
 */
private fun KeyboardScrollSource.isNonAnimatedNonImeScrollSource(): Boolean {
    return (this.sequenceId != null) && !animateScroll && !isOpeningImeScroll
}

/**
 * True for sources that are animated or open the IME, which is the opposite of the last two
 * conditions in isNonAnimatedNonImeScrollSource.
 */
private fun KeyboardScrollSource.consumesImeTimelineEpoch(): Boolean {
    return animateScroll || isOpeningImeScroll
}

/**
 * Prefers the sequence id; otherwise it joins the anchor key and generation, so anchorKey 4 with
 * generation 2 gives "4:2".
 */
private fun KeyboardScrollSource.signature(): String {
    return sequenceId ?: "$anchorKey:$generation"
}

/**
 * The image is null when no URI was picked.
 */
private fun buildRejectReturnPayload(
    context: Context,
    selectedReason: String,
    selectedContact: String,
    selectedNote: String,
    selectedImageUri: Uri?
): RejectReturnPayload {
    return RejectReturnPayload(
        reason = selectedReason,
        contact = selectedContact,
        note = selectedNote,
        imageFile = selectedImageUri?.let { uri ->
            val displayName = context.contentResolver.query(
                uri,
                arrayOf(
                    android.provider.OpenableColumns.DISPLAY_NAME
                ),
                null as String?,
                null as Array<String>?,
                null as String?
            )?.use { cursor ->
                val index = cursor.getColumnIndex(
                    android.provider.OpenableColumns.DISPLAY_NAME
                )

                // A missing column gives null; otherwise the first row's name is used only if it
                // is non-blank, and an empty cursor gives null. A null result, including a null
                // cursor, falls back to the last path segment and then to
                // "reject-return-evidence".
                when {
                    index < 0 -> null
                    cursor.moveToFirst() -> cursor.getString(index)?.takeIf(String::isNotBlank)
                    else -> null
                }
            }.takeIf { it != null }
                ?: uri.lastPathSegment
                ?: "reject-return-evidence"

            // getType returns null when the type is unknown, and JPEG is sent in that case, as
            // detectUploadImageFormat does.
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"

            // Reads the whole document into memory; if no stream opens, the image is sent with
            // zero bytes.
            RejectReturnImageFile(
                filename = displayName,
                mimeType = mimeType,
                bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
                    stream.readBytes()
                } ?: ByteArray(0)
            )
        }
    )
}
