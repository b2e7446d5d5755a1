/*
 * Renders the publish form for a given type, or edits a listing when infoId is positive, on top
 * of PublishFormViewModel, whose state flow is collected here and fed back into every child. The
 * screen holds only UI flags: which picker or preview is open, the pending camera URI, and the
 * layout coordinates shared by the bottom bar and the content. It also holds the
 * scroll state, bring-into-view requesters and focus requesters that the bottom bar uses to reach
 * fields in the content. Picks, captures and picker confirmations call model methods, and the
 * updated state flows back through the collected state. Pickers and previews are drawn after the
 * Scaffold so they sit above it.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.company.CompanyPickerSheet
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.FormImeScrollState
import com.telrelia.app.ui.components.NumericToastGuard
import com.telrelia.app.ui.components.PositiveNumericField
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.components.switchImeKeyboardType
import com.telrelia.app.ui.location.PickedRegion
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.media.createCaptureUri
import com.telrelia.app.ui.media.rememberCameraPermissionRunner
import com.telrelia.app.ui.mine.ProfileMultiCategoryPicker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Upper limits on attached media. They set how many items the media sheet may still add: with 3
 * images already attached, the sheet allows 5 - 3 = 2 more.
 */
private const val PUBLISH_MAX_IMAGES = 5
private const val PUBLISH_MAX_VIDEOS = 3
private val PageBg = Color(0xFFF5F5F5)
private val ThemeGreen = Color(0xFF42B983)
private val Placeholder = Color(0xFFB7B7B7)
private val LabelColor = Color(0xFF222222)
private val DividerColor = Color(0xFFF1F1F1)

/**
 * Passes the error and fallback text unchanged to mapHttpFailureMessage and returns its result.
 */
internal fun publishUploadErrorMessage(error: Throwable, fallback: String): String =
    mapHttpFailureMessage(error, fallback)

/**
 * The default model comes from a factory built with infoType and infoId, so the form starts with
 * the right mode and draft.
 */
@Composable
fun PublishFormScreen(
    infoType: Int,
    infoId: Int = 0,
    onBack: () -> Unit,
    onPublished: () -> Unit,
    onClose: () -> Unit = {},
    savedStateHandle: SavedStateHandle? = null,
    model: PublishFormViewModel = viewModel(factory = PublishFormViewModelFactory(infoType, infoId)),
) {
    // Collecting the state flow recomposes the screen on every new state the model emits. The
    // holder itself goes to the content and the bottom bar, which read it when they need it.
    val uiStateHolder = model.state.collectAsState()
    val uiState by uiStateHolder
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // An infoId of 0 (the default) or anything below counts as a new post; only positive ids are
    // edits.
    val isEdit = infoId > 0
    // Keyed on loadError, so a toast appears once per distinct error value; a null error shows
    // nothing, and the same message set twice in a row does not toast again.
    LaunchedEffect(uiState.loadError) {
        uiState.loadError?.let { AppToast.show(it) }
    }

    val categoryPickerVisible = remember { mutableStateOf(false) }
    val regionPickerVisible = remember { mutableStateOf(false) }
    val companyPickerVisible = remember { mutableStateOf(false) }
    // Null hides the media sheet; "video" opens it in video mode, and any other value opens it in
    // image mode. mediaType keeps the last requested kind after mediaKind is cleared.
    val mediaKind = remember { mutableStateOf<String?>(null) }
    val mediaType = remember { mutableStateOf<String?>("image") }
    // Written just before a camera launch so the result callback can find where the capture was
    // saved; photo and video share this slot, since only one capture runs at a time.
    var captureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val showImagePreview = remember { mutableStateOf(false) }
    val imagePreviewIndex = remember { mutableIntStateOf(0) }
    val showVideoPreview = remember { mutableStateOf(false) }
    val videoPreviewIndex = remember { mutableIntStateOf(0) }

    // Only a reported success with a known URI adds the photo; a cancelled capture leaves the form
    // unchanged. The model call runs on the screen's coroutine scope.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
        val uri = captureUri
        if (success && uri != null) {
            coroutineScope.launch { addCapturedImage(model, context, uri) }
        }
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { success: Boolean ->
        val uri = captureUri
        if (success && uri != null) {
            coroutineScope.launch { addCapturedVideo(model, context, uri) }
        }
    }
    // The returned runner is called with each camera launch action below; a refusal shows a toast.
    val runCameraPermission = rememberCameraPermissionRunner { onCameraPermissionDenied() }

    fun launchTakePhoto() {
        runCameraPermission {
            // A fixed cache file name means each new photo overwrites the previous capture at the
            // same path. The FileProvider authority must match the provider declared for the app,
            // or getUriForFile throws.
            val file = File(context.cacheDir, "publish_photo.jpg")
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            captureUri = uri
            takePicture.launch(uri)
        }
    }

    fun launchTakeVideo() {
        runCameraPermission {
            // Same pattern as the photo capture, with its own fixed file, so a new recording
            // replaces the previous one.
            val file = File(context.cacheDir, "publish_video.mp4")
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            captureUri = uri
            captureVideo.launch(uri)
        }
    }

    // One guard is remembered for the whole screen and handed to the content, so its state
    // persists across recompositions.
    val numericToastGuard = remember { NumericToastGuard() }

    // This single scroll state is shared by the content and the bottom bar, so actions in the
    // bottom bar can scroll the form they do not draw.
    val formScrollState = rememberScrollState()
    val formImeScroll = rememberFormImeScroll(formScrollState)
    val formImeHost = formImeScroll.host
    // The bottom bar receives the title, media, category, quantity and price requesters; descBar
    // and metaBar go to the content alone.
    val metaBar = remember { BringIntoViewRequester() }
    val descBar = remember { BringIntoViewRequester() }
    val titleBar = remember { BringIntoViewRequester() }
    val mediaBar = remember { BringIntoViewRequester() }
    val categoryBar = remember { BringIntoViewRequester() }
    val quantityBar = remember { BringIntoViewRequester() }
    val priceBar = remember { BringIntoViewRequester() }
    // Focus requesters are created here so the bottom bar can move focus into the title, quantity
    // and price fields that live in the content.
    val titleFocus = remember { FocusRequester() }
    val quantityFocus = remember { FocusRequester() }
    val priceMinFocus = remember { FocusRequester() }
    val priceMaxFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Hoisted here because both the bottom bar and the content read and replace these layout
    // coordinates; null means not yet laid out. descFieldCoords goes only to the content.
    val formBottomCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val priceRowCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val quantityRowCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val descFieldCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }

    Scaffold(
        topBar = { PublishFormTopBar(h = infoType, onCancel = onBack) },
        bottomBar = {
            SubmitBar(
                host = formImeHost,
                scope = coroutineScope,
                model = model,
                isEditing = isEdit,
                onPublished = onPublished,
                formScroll = formScrollState,
                titleRequester = titleBar,
                keyboard = keyboardController,
                mediaRequester = mediaBar,
                categoryRequester = categoryBar,
                quantityRequester = quantityBar,
                priceRequester = priceBar,
                titleFocusRequester = titleFocus,
                formBottomCoords = formBottomCoords,
                showCategoryPicker = categoryPickerVisible,
                quantityRowCoords = quantityRowCoords,
                quantityFocusRequester = quantityFocus,
                priceRowCoords = priceRowCoords,
                priceMinFocusRequester = priceMinFocus,
                priceMaxFocusRequester = priceMaxFocus,
                uiState = uiStateHolder,
            )
        },
        containerColor = PageBg,
    ) { paddingValues ->
        PublishFormContent(
            host = formImeHost,
            scrollState = formScrollState,
            uiState = uiStateHolder,
            model = model,
            descRequester = descBar,
            titleFocus = titleFocus,
            titleRequester = titleBar,
            imageRequester = mediaBar,
            metaRequester = metaBar,
            imeScrollState = formImeScroll,
            descFieldCoords = descFieldCoords,
            imagePreviewIndex = imagePreviewIndex,
            imagePreviewOpen = showImagePreview,
            videoPreviewIndex = videoPreviewIndex,
            videoPreviewOpen = showVideoPreview,
            fallbackMediaKind = mediaType,
            pendingMediaKind = mediaKind,
            formBottomCoords = formBottomCoords,
            categoryRequester = categoryBar,
            quantityRequester = quantityBar,
            priceRequester = priceBar,
            quantityFocus = quantityFocus,
            priceMinFocus = priceMinFocus,
            priceMaxFocus = priceMaxFocus,
            context = context,
            regionSheetState = regionPickerVisible,
            categorySheetState = categoryPickerVisible,
            companySheetState = companyPickerVisible,
            quantityRowCoords = quantityRowCoords,
            priceRowCoords = priceRowCoords,
            guard = numericToastGuard,
            padding = paddingValues,
        )
    }

    // The sheet is always composed, and its visible flag follows mediaKind. maxCount is the
    // remaining room, clamped to at least 1: with 5 images attached it is max(0, 1) = 1. Any other
    // kind value gives 1. Picked items go to the kind that opened the sheet.
    CustomMediaPickerSheet(
        mediaKind.value != null,
        if (mediaKind.value == "video") MediaPickerKind.Video else MediaPickerKind.Image,
        when (mediaKind.value) {
            "image" -> (PUBLISH_MAX_IMAGES - uiState.images.size).coerceAtLeast(1)
            "video" -> (PUBLISH_MAX_VIDEOS - uiState.videos.size).coerceAtLeast(1)
            else -> 1
        },
        mediaKind.value == "image",
        mediaKind.value == "video",
        { onClearPendingKind(mediaKind) },
        { uris -> onMediaPicked(model, context, mediaKind, mediaType, showVideoPreview, uris) },
        ::launchTakePhoto,
        ::launchTakeVideo,
    )

    // Composed only while open, so the picker starts fresh each time. Current ids become a set for
    // selection marks, and a confirm writes ids and names together before closing.
    if (categoryPickerVisible.value) {
        ProfileMultiCategoryPicker(
            visible = true,
            loading = uiState.loadingCategories,
            categories = uiState.categories,
            selectedIds = uiState.categoryIds.toSet(),
            categoryNames = emptyMap(),
            maxCount = 10,
            subtitle = "最多10个类目 选择后放到这里也可支持删除",
            showSelected = true,
            onCancel = { onCategoryPickerDismiss(categoryPickerVisible) },
            onConfirm = { ids, names -> onCategoriesPicked(model, categoryPickerVisible, ids, names) },
        )
    }
    // Choosing a company updates the model and closes the sheet in the same step; dismissing
    // closes it without a change.
    if (companyPickerVisible.value) {
        CompanyPickerSheet(
            companies = uiState.companies,
            selectedCompanyId = uiState.companyId,
            onPick = { onCompanyPicked(model, companyPickerVisible, it) },
            onDismiss = { onCompanyPickerDismiss(companyPickerVisible) },
            title = "选择发布企业",
        )
    }
    // Confirmation replaces the regions as a whole; up to 10 may be chosen.
    if (regionPickerVisible.value) {
        PublishMultiRegionPicker(
            visible = true,
            selected = uiState.regions,
            maxCount = 10,
            onCancel = { onRegionPickerDismiss(regionPickerVisible) },
            onConfirm = { regions -> onRegionsPicked(model, regionPickerVisible, regions) },
        )
    }

    // Both the flag and at least one image with a display source are required. While no image has
    // a source, the flag can stay true and nothing is shown.
    if (showImagePreview.value && uiState.images.any { it.displaySource() != null }) {
        PublishUploadImagePreview(
            images = uiState.images,
            startIndex = imagePreviewIndex.intValue,
            onClose = { onImagePickerDismiss(showImagePreview) },
            onDelete = model::removeImage,
        )
    }
    // Mirrors the image preview: it needs at least one video with a non-blank display URL, and
    // removal goes straight to the model.
    if (showVideoPreview.value && uiState.videos.any { it.displayUrl().isNotBlank() }) {
        PublishUploadVideoPreview(
            videos = uiState.videos,
            startIndex = videoPreviewIndex.intValue,
            onClose = { onVideoPickerDismiss(showVideoPreview) },
            onDelete = model::removeVideo,
        )
    }
}

/*
 * Runs camera capture for a publish form and asks a FormImeScrollHost to scroll a focused field
 * into view. launchTakePhoto and launchTakeVideo hand their capture step to a permission-gating
 * callback. takePhoto and takeVideo store a fresh capture Uri in shared state before launching the
 * camera. The matching result handler reads that same state back, so the write must happen before
 * launch. The remaining helpers are thin state accessors, toasts and scroll requests that read
 * layout coordinates lazily.
 */
/**
 * Returns Unit, so it can serve as a no-op callback.
 */
fun emptyAction() = Unit

/**
 * Each accessor below only reads or writes the value of the state it receives.
 */
private fun readToggle5(state: MutableState<Boolean>): Boolean = state.value

private fun setCategoryPickerOpen(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readToggle8(state: MutableState<Boolean>): Boolean = state.value

private fun setRegionPickerOpen(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readToggle11(state: MutableState<Boolean>): Boolean = state.value

private fun setCompanyPickerOpen(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readPendingKind(state: MutableState<String?>): String? = state.value

private fun writePendingKind(state: MutableState<String?>, kind: String?) { state.value = kind }

private fun readFallbackKind(state: MutableState<String?>): String? = state.value

private fun writeFallbackKind(state: MutableState<String?>, kind: String?) { state.value = kind }

private fun readUri20(state: MutableState<Uri?>): Uri? = state.value

private fun writeUri21(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

private fun readToggle23(state: MutableState<Boolean>): Boolean = state.value

private fun setImagePickerOpen(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readCount26(state: MutableIntState): Int = state.intValue

private fun setImageIndex(state: MutableIntState, index: Int) { state.intValue = index }

private fun readToggle29(state: MutableState<Boolean>): Boolean = state.value

private fun setVideoPickerOpen(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readCount32(state: MutableIntState): Int = state.intValue

private fun setVideoIndex(state: MutableIntState, index: Int) { state.intValue = index }

private fun readPublishState(state: State<PublishFormUiState>): PublishFormUiState = state.value

/**
 * Shows a toast saying camera permission is needed.
 */
private fun onCameraPermissionDenied() {
    AppToast.show("需要相机权限才能拍摄")
}

// Result of the photo capture: hand the captured image to the view model when the camera succeeded.
private fun onTakePictureResult(
    scope: CoroutineScope,
    pickPhotoUriState: MutableState<Uri?>,
    model: PublishFormViewModel,
    ctx: Context,
    success: Boolean
) {
    // Reads back the Uri that takePhoto stored before launching the camera.
    val uri = readUri20(pickPhotoUriState)
    // A failed capture or an absent Uri adds nothing.
    if (success && uri != null) {
        // The view model call runs inside a coroutine started on the given scope, not directly in
        // the result callback.
        scope.launch { addCapturedImage(model, ctx, uri) }
    }
}

// Result of the video capture: hand the recorded video to the view model when the camera succeeded.
private fun onCaptureVideoResult(
    scope: CoroutineScope,
    pickVideoUriState: MutableState<Uri?>,
    model: PublishFormViewModel,
    ctx: Context,
    success: Boolean
) {
    // Reads back the Uri that takeVideo stored before launching the camera.
    val uri = readUri20(pickVideoUriState)
    if (success && uri != null) {
        scope.launch { addCapturedVideo(model, ctx, uri) }
    }
}

/**
 * The capture step is passed as a block to requestWithCamPerm, which decides whether and when it
 * runs.
 */
private fun launchTakePhoto(
    requestWithCamPerm: ((() -> Unit) -> Unit),
    ctx: Context,
    pickPhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickPhotoUriState: MutableState<Uri?>
) = requestWithCamPerm { takePhoto(ctx, pickPhotoLauncher, pickPhotoUriState) }

private fun takePhoto(
    ctx: Context,
    pickPhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickPhotoUriState: MutableState<Uri?>
) {
    // Each photo capture gets a new Uri built from the "publish_img" prefix and a jpg extension.
    val uri = createCaptureUri(ctx, "publish_img", "jpg")
    writeUri21(pickPhotoUriState, uri)
    // The non-null assertion relies on the write just above, and the result handler later reads
    // this same value.
    pickPhotoLauncher.launch(readUri20(pickPhotoUriState)!!)
}

private fun launchTakeVideo(
    requestWithCamPerm: ((() -> Unit) -> Unit),
    ctx: Context,
    pickVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickVideoUriState: MutableState<Uri?>
) = requestWithCamPerm { takeVideo(ctx, pickVideoLauncher, pickVideoUriState) }

private fun takeVideo(
    ctx: Context,
    pickVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickVideoUriState: MutableState<Uri?>
) {
    // Each video capture gets a new Uri built from the "publish_video" prefix and an mp4
    // extension.
    val uri = createCaptureUri(ctx, "publish_video", "mp4")
    writeUri21(pickVideoUriState, uri)
    pickVideoLauncher.launch(readUri20(pickVideoUriState)!!)
}

private fun showNumericHint(guard: NumericToastGuard, ctx: Context, message: String?) {
    // A null message shows nothing, so callers can pass a validation result straight through.
    if (message != null) guard.show(ctx, message)
}

private fun readCoords56(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun readPriceMinCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun readPriceMaxCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun readCoords65(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun setImageFieldCoords(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) { state.value = coords }

private fun setVideoFieldCoords(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) { state.value = coords }

private fun setPriceMinCoords(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) { state.value = coords }

private fun setContentBottomCoords(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) { state.value = coords }

internal fun FormImeScrollHost.requestScrollDesc(
    descBringIntoViewRequester: BringIntoViewRequester,
    descLayoutCoords: MutableState<LayoutCoordinates?>
) {
    // Coordinates are passed as a lambda, so they are read when the host asks for them rather than
    // when this call is made.
    onFieldFocusedAlignTop(
        fieldCoordsProvider = { readCoords65(descLayoutCoords) },
        requester = descBringIntoViewRequester
    )
}

// Falls back to the stored coordinates when the builder has none.
private fun FormImeScrollHost.requestScrollField(
    descLayoutCoords: MutableState<LayoutCoordinates?>,
    descBringIntoViewRequester: BringIntoViewRequester,
    fromBuilder: () -> LayoutCoordinates?
) {
    onFieldFocused(
        descBringIntoViewRequester,
        fieldCoordsProvider = { fromBuilder() ?: readCoords56(descLayoutCoords) }
    )
}

/*
 * Moves the user to one field of a publish form and draws the form's top bar. locatePublishField
 * starts a coroutine and waits briefly. For the title and media targets it scrolls the form back
 * to the top and brings that block into view. For the category, quantity and price targets it
 * passes the scroll work to requestScrollField along with the IME host and layout coordinates that
 * are filled in elsewhere. It then waits again before opening the category picker through a shared
 * flag, or before focusing a field and showing the keyboard.
 */

// 滚动到指定表单字段并按需聚焦、唤起键盘
fun locatePublishField(
    scope: kotlinx.coroutines.CoroutineScope,
    scrollState: androidx.compose.foundation.ScrollState,
    titleBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    mediaBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    categoryBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    quantityBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    priceBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    titleFocusRequester: androidx.compose.ui.focus.FocusRequester,
    formBottomCoords: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    imeHost: com.telrelia.app.ui.components.FormImeScrollHost,
    showCategoryPicker: androidx.compose.runtime.MutableState<Boolean>,
    quantityRowCoords: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    quantityFocusRequester: androidx.compose.ui.focus.FocusRequester,
    priceRowCoords: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    priceMinFocusRequester: androidx.compose.ui.focus.FocusRequester,
    priceMaxFocusRequester: androidx.compose.ui.focus.FocusRequester,
    targetArg: PublishFieldTarget,
) {
    // The function returns at once and the whole sequence runs in scope, so cancelling scope stops
    // any step that has not run yet.
    scope.launch {
        // 稍等片刻再开始定位
        delay(120)

        // 按目标定位
        when (targetArg) {
            PublishFieldTarget.TITLE -> {
                // Skipped at offset 0. At offset 600, the next line scrolls by -600f and ends at
                // the top.
                if (scrollState.value > 0) {
                    // animateScrollBy suspends until the 220 ms animation ends, so bringIntoView
                    // below measures from the top.
                    scrollState.animateScrollBy(-scrollState.value.toFloat(), animationSpec = androidx.compose.animation.core.tween(220))
                }
                titleBringIntoView.bringIntoView()
                // requestFocus throws if the requester is not attached to a composed node.
                // runCatching keeps that from cancelling the keyboard call.
                runCatching { titleFocusRequester.requestFocus() }
                // When the controller is null, focus still moves but no keyboard is requested.
                keyboardController?.show()
            }
            PublishFieldTarget.MEDIA -> {
                if (scrollState.value > 0) {
                    scrollState.animateScrollBy(-scrollState.value.toFloat(), animationSpec = androidx.compose.animation.core.tween(220))
                }
                // The media block gets no focus or keyboard.
                mediaBringIntoView.bringIntoView()
            }
            PublishFieldTarget.CATEGORY -> {
                // The lambda reads formBottomCoords when it is invoked, not when it is created, so
                // it sees the latest layout.
                imeHost.requestScrollField(formBottomCoords, categoryBringIntoView) {
                    formBottomCoords.value
                }
                // 等滚动完成后再打开分类选择
                delay(280)
                // Asked again after the wait so the category row is still visible when the picker
                // opens over it.
                categoryBringIntoView.bringIntoView()
                // The picker opens only because another part of the code observes this flag.
                showCategoryPicker.value = true
            }
            PublishFieldTarget.QUANTITY -> {
                imeHost.requestScrollField(formBottomCoords, quantityBringIntoView) {
                    quantityRowCoords.value
                }
                // 等滚动完成后再聚焦
                delay(280)
                runCatching { quantityFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            // Both price targets use the same row requester and coordinates; only the focused
            // field differs.
            PublishFieldTarget.PRICE_MIN -> {
                imeHost.requestScrollField(formBottomCoords, priceBringIntoView) {
                    priceRowCoords.value
                }
                // 等滚动完成后再聚焦
                delay(280)
                runCatching { priceMinFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            PublishFieldTarget.PRICE_MAX -> {
                imeHost.requestScrollField(formBottomCoords, priceBringIntoView) {
                    priceRowCoords.value
                }

                // 等滚动完成后再聚焦
                delay(280)
                runCatching { priceMaxFocusRequester.requestFocus() }
                keyboardController?.show()
            }
        }
    }
}

/**
 * CenterAlignedTopAppBar and its colour defaults require this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishFormTopBar(
    h: Int,
    onCancel: () -> Unit,
) {
    // h is passed to the title composable unchanged, and onCancel is passed to the navigation
    // icon.
    CenterAlignedTopAppBar(
        title = { PublishFormTopBarTitle(h) },
        navigationIcon = { PublishFormTopBarNavigationIcon(onCancel) },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = ThemeGreen,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
        ),
    )
}

@Composable
private fun PublishFormTopBarTitle(kind: Int) {
    // Only kind 0 shows the supply title ("发供应"); every other value, including negatives or
    // unexpected codes, falls through to the purchase-request title ("发求购").
    val title =
        if (kind == 0) "发供应" else "发求购"
    Text(
        text = title,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun PublishFormTopBarNavigationIcon(onBack: () -> Unit) {
    // The icon only displays; the tap is handled by the IconButton, which calls onBack unchanged.
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = Color.White,
            modifier = Modifier.size(24.dp),
        )
    }
}

/**
 * Bottom bar that starts a submit and shows its progress. It passes no validation logic of its
 * own; every requester, coordinate holder and the category picker flag come from the caller and
 * are handed to publishFormSubmit, which uses them to point at the field a failed check names.
 */
@Composable
private fun SubmitBar(
    host: FormImeScrollHost,
    scope: CoroutineScope,
    model: PublishFormViewModel,
    isEditing: Boolean,
    onPublished: () -> Unit,
    formScroll: ScrollState,
    titleRequester: BringIntoViewRequester,
    keyboard: SoftwareKeyboardController?,
    mediaRequester: BringIntoViewRequester,
    categoryRequester: BringIntoViewRequester,
    quantityRequester: BringIntoViewRequester,
    priceRequester: BringIntoViewRequester,
    titleFocusRequester: FocusRequester,
    formBottomCoords: MutableState<LayoutCoordinates?>,
    showCategoryPicker: MutableState<Boolean>,
    quantityRowCoords: MutableState<LayoutCoordinates?>,
    quantityFocusRequester: FocusRequester,
    priceRowCoords: MutableState<LayoutCoordinates?>,
    priceMinFocusRequester: FocusRequester,
    priceMaxFocusRequester: FocusRequester,
    uiState: State<PublishFormUiState>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars),
            )
            // Report the bar's position so focused fields can be kept above it
            .onGloballyPositioned { host.submitBarCoords = it },
    ) {
        // Drawn inside the padded column, so the divider moves up with the bar when the keyboard
        // opens.
        HorizontalDivider(color = DividerColor)
        Button(
            onClick = {
                scope.launch {
                    // publishFormSubmit suspends, so it runs in the caller's scope. keyboard may be
                    // null and is passed through as is, and isEditing is the value captured at the
                    // last recomposition, not read again at tap time. onPublished is handed on, and
                    // the bar never calls it directly.
                    publishFormSubmit(
                        model,
                        isEditing,
                        onPublished,
                        scope,
                        formScroll,
                        titleRequester,
                        keyboard,
                        mediaRequester,
                        categoryRequester,
                        quantityRequester,
                        priceRequester,
                        titleFocusRequester,
                        formBottomCoords,
                        host,
                        showCategoryPicker,
                        quantityRowCoords,
                        quantityFocusRequester,
                        priceRowCoords,
                        priceMinFocusRequester,
                        priceMaxFocusRequester,
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .height(43.dp),
            enabled = !uiState.value.submitting,
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThemeGreen,
            ),
        ) {
            // The same submitting flag also sets enabled above, so while the spinner shows,
            // further taps are ignored; the 20.dp spinner fits inside the 43.dp button height.
            if (uiState.value.submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // Label shown whenever no submit is in flight, including after a failed
                // validation.
                Text(
                    "立即发布",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/*
 * Builds the editor panel of a publish form: a white column holding a single-line title field, a
 * divider, a media upload grid and a fixed-height, multi-line content field. All text and media
 * state is hoisted. The panel only draws the values it is given and forwards every edit, removal,
 * move, preview and add request to the caller's callbacks. Optional focus and bring-into-view
 * requesters let the caller focus the title, or scroll the title, media grid or content into view.
 * When a requester is null, its modifier is left out.
 */
// Editor column: single-line title field, a divider, the media upload grid and the content field.
@Composable
private fun PublishEditorPanel(
    title: String,
    content: String,
    images: List<PublishImageItem>,
    videos: List<PublishVideoItem>,
    imageUploading: Boolean,
    videoUploading: Boolean,
    onTitleChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
    onContentFocused: () -> Unit = {},
    onContentBlurred: () -> Unit = {},
    onContentPositioned: (LayoutCoordinates) -> Unit = {},
    contentBringIntoViewRequester: BringIntoViewRequester? = null,
    titleFocusRequester: FocusRequester? = null,
    titleBringIntoViewRequester: BringIntoViewRequester? = null,
    mediaBringIntoViewRequester: BringIntoViewRequester? = null,
    onRemoveImage: (Int) -> Unit,
    onMoveImage: (Int, Int) -> Unit,
    onPreviewImage: (Int) -> Unit,
    onPreviewVideo: (Int) -> Unit,
    onRemoveVideo: (Int) -> Unit,
    onMoveVideo: (Int, Int) -> Unit,
    onAddImage: () -> Unit,
    onAddVideo: () -> Unit,
) {
    // Last focus state seen for the content field, kept across recompositions. It starts false, so
    // an unfocused event while already unfocused fires no callback. Only real transitions reach
    // onContentFocused or onContentBlurred.
    var contentFocused by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 11.dp, vertical = 11.dp),
    ) {
        // Controlled field: a keystroke only shows once the caller feeds the new string back as
        // title through onTitleChange.
        BasicTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier
                .fillMaxWidth()
                .switchImeKeyboardType(KeyboardType.Text)
                .padding(vertical = 8.dp)
                .then(
                    if (titleBringIntoViewRequester != null) {
                        // then(...) with a requester attaches it, so the caller's bringIntoView
                        // call scrolls this field into view.
                        Modifier.bringIntoViewRequester(titleBringIntoViewRequester)
                    } else {
                        // The bare Modifier companion adds nothing to the chain, so a null
                        // requester leaves the modifiers unchanged.
                        Modifier
                    }
                )
                .then(
                    if (titleFocusRequester != null) {
                        // Attaching the requester lets the caller move keyboard focus straight to
                        // the title.
                        Modifier.focusRequester(titleFocusRequester)
                    } else {
                        Modifier
                    }
                ),
            textStyle = TextStyle(color = Color(0xFF333333), fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
            cursorBrush = SolidColor(ThemeGreen),
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder is drawn before innerTextField in the same Box, so the
                    // cursor and typed text paint on top of it. The placeholder disappears once
                    // title is non-empty.
                    if (title.isEmpty()) {
                        Text(text = "标题", color = Color(0xFF999999), fontSize = 17.sp)
                    }
                    innerTextField()
                }
            },
        )

        HorizontalDivider(color = DividerColor)

        // Arguments are passed by position, and several callbacks share the (Int) -> Unit type.
        // Reordering the grid's parameters would silently rewire callbacks instead of failing to
        // compile. Note the image and video callbacks follow the same remove, move, preview order.
        PublishMediaUploadGrid(
            images,
            videos,
            imageUploading,
            videoUploading,
            onRemoveImage,
            onMoveImage,
            onPreviewImage,
            onRemoveVideo,
            onMoveVideo,
            onPreviewVideo,
            onAddImage,
            onAddVideo,
            Modifier
                .padding(top = 6.dp)
                .then(
                    if (mediaBringIntoViewRequester != null) {
                        // Lets the caller scroll the whole media grid, including its 6dp top
                        // padding, into view.
                        Modifier.bringIntoViewRequester(mediaBringIntoViewRequester)
                    } else {
                        Modifier
                    }
                ),
            5,
            3,
            videoAddLabel = "+\u6700\u591a\u4e0a\u4f203\u4e2a\u89c6\u9891",
            addColor = ThemeGreen,
        )

        // Reports focus gained / lost transitions of the content field.
        val onContentFocusChanged = remember(onContentFocused, onContentBlurred) {
            { focusState: FocusState ->
                if (focusState.isFocused && !contentFocused) {
                    // Fires only on an unfocused-to-focused transition, checked against the value
                    // recorded at the previous event.
                    onContentFocused()
                } else if (!focusState.isFocused && contentFocused) {
                    // The mirror case: this fires only when focus is lost after the field was
                    // focused.
                    onContentBlurred()
                }
                // Updated after the callbacks so they run against the old value. The remember
                // block reads this delegated state on each call, so it never sees a stale value.
                contentFocused = focusState.isFocused
            }
        }

        // Modifier order matters here. onGloballyPositioned sits outside height, border and the
        // inner padding, so it reports the 140dp bordered box without the 8dp top gap. With 8dp
        // padding on each side, the text area is 124dp tall, about five lines at 22sp line height
        // before content scrolls.
        BasicTextField(
            value = content,
            onValueChange = onContentChange,
            modifier = Modifier
                .fillMaxWidth()
                .switchImeKeyboardType(KeyboardType.Text)
                .padding(top = 8.dp)
                .then(
                    if (contentBringIntoViewRequester != null) {
                        // Placed before height, so a bring-into-view request targets the full
                        // bordered box rather than just the text inside.
                        Modifier.bringIntoViewRequester(contentBringIntoViewRequester)
                    } else {
                        // With no requester, the chain continues unchanged.
                        Modifier
                    }
                )
                .onGloballyPositioned(onContentPositioned)
                .height(140.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(1.dp, Color(0xFFECECEC), RoundedCornerShape(5.dp))
                .padding(8.dp)
                .onFocusChanged(onContentFocusChanged),
            textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 15.sp,
                lineHeight = 22.sp,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Default,
            ),
            cursorBrush = SolidColor(ThemeGreen),
            decorationBox = { innerTextField ->
                Box {
                    // Same placeholder layering as the title, shown only while content is empty.
                    if (content.isEmpty()) {
                        Text(text = "正文", color = Color(0xFF999999), fontSize = 15.sp)
                    }
                    innerTextField()
                }
            },
        )
    }
}

/*
 * Draws grey hint text behind the empty title and description fields, and turns raw focus events
 * into one-shot focused and unfocused callbacks. The focus handler keeps the last seen focus in a
 * caller-owned MutableState, so the same state must be passed on every event. The empty functions
 * serve as do-nothing callbacks.
 */
// Placeholder colour and the small callbacks and focus helpers used by the publish editor panel.

private fun emptyClickAction() {}

private fun noOpAction() {}

private fun ignoreCoordinates(it: LayoutCoordinates) {}

@Composable
private fun titlePlaceholderContent(
    titleText: String,
    inner: @Composable () -> Unit,
) {
    // The hint shows only while the text is empty, but inner() runs in every case, so the field
    // itself is always composed.
    if (titleText.isEmpty()) {
        Text("请输入标题", color = Placeholder, fontSize = 17.sp)
    }
    inner()
}

private fun onFocusChangeHandler(
    onFocused: () -> Unit,
    onUnfocused: () -> Unit,
    state: androidx.compose.runtime.MutableState<Boolean>,
    focusState: androidx.compose.ui.focus.FocusState,
) {
    // Example: with the flag false, a focused event calls onFocused once; a second focused event
    // finds the flag true and calls nothing.
    if (focusState.isFocused && !readFocusFlag(state)) {
        onFocused()
    } else if (!focusState.isFocused && readFocusFlag(state)) {
        onUnfocused()
    }
    // Written after the checks so that they compare against the previous focus, not the current
    // one.
    writeFocusFlag(state, focusState.isFocused)
}

private fun readFocusFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value

private fun writeFocusFlag(state: androidx.compose.runtime.MutableState<Boolean>, isFocused: Boolean) {
    state.value = isFocused
}

@Composable
private fun descriptionPlaceholderContent(
    descriptionText: String,
    inner: @Composable () -> Unit,
) {
    // TopStart keeps the hint at the top-left of the full-size box rather than centred.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (descriptionText.isEmpty()) {
            Text("请输入详情描述", color = Placeholder, fontSize = 15.sp)
        }
        inner()
    }
}

/*
 * Draws a white, full-width panel of five stacked rows for the publish form: company, region,
 * category, quantity and price. The panel holds no state of its own. Every shown value comes from
 * the caller, and every edit, blur, focus and row click goes back through a callback. Optional
 * BringIntoViewRequester and FocusRequester parameters let the caller scroll a row into view or
 * move the cursor. Position callbacks report the layout coordinates of the quantity and price
 * rows on each layout pass.
 */
/** 元信息面板：白底纵向排列的各行 */
@Composable
private fun PublishMetaPanel(
    regionLabel: String,
    regionCount: Int,
    categoryLabel: String,
    categoryCount: Int,
    quantity: String,
    priceMin: String,
    priceMax: String,
    onRegionClick: () -> Unit,
    onCategoryClick: () -> Unit,
    /** 发布企业名称 */
    companyName: String = "",
    /** 可切换企业时企业行可点 */
    companySelectable: Boolean = false,
    onCompanyClick: () -> Unit = {},
    categoryRequester: BringIntoViewRequester? = null,
    quantityRequester: BringIntoViewRequester? = null,
    priceRequester: BringIntoViewRequester? = null,
    /** 编辑态聚焦请求器 */
    quantityFocus: FocusRequester,
    priceMinFocus: FocusRequester,
    priceMaxFocus: FocusRequester,
    /** 数量行布局位置回调 */
    onQuantityPositioned: ((LayoutCoordinates) -> Unit)? = null,
    /** 价格行布局位置回调 */
    onPricePositioned: ((LayoutCoordinates) -> Unit)? = null,
    onQuantityChange: (String) -> Unit,
    onQuantityBlur: () -> Unit,
    onQuantityFocus: () -> Unit = {},
    onPriceMinChange: (String) -> Unit,
    onPriceMinBlur: () -> Unit,
    onPriceMaxChange: (String) -> Unit,
    onPriceMaxBlur: () -> Unit,
    onPriceFocus: () -> Unit = {},
) {
    // Horizontal padding of 11dp is applied inside the white background, so the background spans
    // the full width while the row content is inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        /** 企业行：仅可切换企业时可点 */
        MetaRow(onClick = if (companySelectable) onCompanyClick else null) {
            PublishMetaRowContent(companyName, companySelectable)
        }

        /** 地区行：始终可点 */
        MetaRow(onClick = onRegionClick) {
            RegionMetaContent(regionCount, regionLabel)
        }

        /** 类目行：始终可点 */
        MetaRow(
            onClick = onCategoryClick,
            modifier = if (categoryRequester != null) Modifier.bringIntoViewRequester(categoryRequester) else Modifier,
        ) {
            CategoryMetaContent(categoryCount, categoryLabel)
        }

        /** 数量行：数量输入框，并上报布局位置 */
        MetaRow(
            modifier = Modifier
                .then(if (quantityRequester != null) Modifier.bringIntoViewRequester(quantityRequester) else Modifier)
                .onGloballyPositioned(remember<(LayoutCoordinates) -> Unit>(onQuantityPositioned) { { forwardPosition(onQuantityPositioned, it) } }),
        ) {
            quantityRow(quantity, onQuantityChange, onQuantityBlur, quantityFocus, onQuantityFocus)
        }

        /** 价格行：最低价与最高价两个输入框，并上报布局位置 */
        val priceTrailingMod = Modifier
            .then(priceRequester?.let { Modifier.bringIntoViewRequester(it) } ?: Modifier)
            .onGloballyPositioned(remember<(LayoutCoordinates) -> Unit>(onPricePositioned) { { forwardPosition(onPricePositioned, it) } })
        // The positioned callback is wrapped in remember keyed on onPricePositioned, so the
        // onGloballyPositioned modifier keeps the same lambda across recompositions until the
        // caller passes a different callback. A null callback makes the wrapper do nothing. The
        // last row draws no divider.
        MetaRow(
            showDivider = false,
            modifier = priceTrailingMod,
        ) {
            priceRow(
                priceMin, onPriceMinChange, onPriceMinBlur, priceMinFocus, onPriceFocus,
                priceMax, onPriceMaxChange, onPriceMaxBlur, priceMaxFocus,
            )
        }
    }
}

/*
 * Draws the company row of a publish form inside a caller's Row. A fixed label sits on the left.
 * The rest of the width holds the company name, right-aligned, with an optional chevron after it.
 * A blank name is replaced by placeholder text in the lighter placeholder color.
 */

@Composable
private fun RowScope.PublishMetaRowContent(
    companyName: String,
    showChevron: Boolean
) {
    Row(
        modifier = Modifier
            .wrapContentWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "发布企业",
            color = LabelColor,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // Weight 1f gives this Row all the width the label leaves, so the name is pushed to the far
    // edge. Because this is a RowScope extension, it must be called inside a parent Row.
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With fill = false, a short name stays narrow. A long name shrinks to the space beside
        // the chevron and ends in an ellipsis on one line.
        Text(
            text = companyName.ifBlank { "未加入企业" },
            modifier = Modifier.weight(1f, fill = false),
            color = if (companyName.isBlank()) Placeholder else LabelColor,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 20.sp,
            textAlign = TextAlign.End
        )
        if (showChevron) {
            Text(
                text = "›",
                modifier = Modifier.padding(start = 4.dp),
                color = Color(0xFFB9B9B9),
                fontSize = 18.sp
            )
        }
    }
}

/*
 * Lays out the label and value parts of two rows in a meta panel, each drawn inside a caller's Row
 * through RowScope. Each function splits its row into a label group that takes only its own width
 * and a weighted value group aligned to the end. A blank value is replaced by placeholder text in
 * a lighter color, and a sizeLevel above 1 gives compact two-line text. Both functions share the
 * two color constants below and keep no state of their own.
 */
// Content of the region row of the meta panel; a sizeLevel above 1 switches the value to compact two-line text.
@Composable
private fun RowScope.RegionMetaContent(
    sizeLevel: Int,
    value: String
) {
    Row(
        modifier = Modifier.wrapContentWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "\u5730\u533a",
            color = LabelColor,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // weight(1f) gives this group all the width left after the label, and Arrangement.End pushes
    // the value and chevron to the right edge.
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Example: sizeLevel 2 gives 13.sp text with 18.sp line height over up to two lines, while
        // 0 or 1 gives one 15.sp line.
        val compact = sizeLevel > 1
        // weight with fill = false lets a long value shrink and ellipsize so the chevron stays
        // visible, while a short value keeps only its own width.
        Text(
            text = if (value.isBlank()) "\u9009\u586b\uff0c\u6700\u591a10\u4e2a" else value,
            modifier = Modifier.weight(1f, fill = false),
            color = if (value.isBlank()) Placeholder else LabelColor,
            fontSize = if (compact) 13.sp else 15.sp,
            lineHeight = if (compact) 18.sp else 20.sp,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
            maxLines = if (compact) 2 else 1
        )
        Text(
            text = "\u203a",
            modifier = Modifier.padding(start = 4.dp),
            color = Color(0xFFB9B9B9),
            fontSize = 18.sp
        )
    }
}

// Content of the required category row of the meta panel; a sizeLevel above 1 switches the value to compact two-line text.
@Composable
private fun RowScope.CategoryMetaContent(
    sizeLevel: Int,
    value: String
) {
    Row(
        modifier = Modifier.wrapContentWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A red asterisk before the label marks this row as required.
        Text(
            "*",
            color = Color(0xFFE95757),
            fontSize = 19.sp
        )
        Text(
            "\u7c7b\u76ee",
            color = LabelColor,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val compact = sizeLevel > 1
        // Same layout as the region value; only the placeholder text differs.
        Text(
            text = if (value.isBlank()) "\u8bf7\u9009\u62e9" else value,
            modifier = Modifier.weight(1f, fill = false),
            color = if (value.isBlank()) Placeholder else LabelColor,
            fontSize = if (compact) 13.sp else 15.sp,
            lineHeight = if (compact) 18.sp else 20.sp,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
            maxLines = if (compact) 2 else 1
        )
        Text(
            text = "\u203a",
            modifier = Modifier.padding(start = 4.dp),
            color = Color(0xFFB9B9B9),
            fontSize = 18.sp
        )
    }
}

/*
 * Builds labelled rows for a publish form: a quantity row with a right-aligned numeric field and a
 * ton unit, a price row with minimum and maximum pill fields and a yuan-per-ton unit, and the
 * MetaRow container. The two row builders are RowScope extensions, so they are placed inside a Row
 * such as MetaRow's content. The caller owns all values and focus: fields report edits and focus
 * through callbacks and get a FocusRequester plus a focusNext action for keyboard navigation.
 */
// Quantity and price rows of the publish metadata panel and the shared meta row layout.

// Forwards a row's layout coordinates to the optional panel callback.
private fun forwardPosition(onPositioned: ((LayoutCoordinates) -> Unit)?, coordinates: LayoutCoordinates) {
    // A null callback makes this a no-op, so rows work whether or not the panel tracks positions.
    onPositioned?.invoke(coordinates)
}

@Composable
private fun RowScope.quantityRow(quantity: String, onQuantityChange: (String) -> Unit,
    onFieldFocus: () -> Unit, qtyFocus: FocusRequester, focusNext:() -> Unit) {
    Text("数量", color = LabelColor, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    // weight(1f) gives the field group all width left after the label, and End arrangement pins it
    // to the right edge.
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The nested weight(1f) lets the field stretch over whatever width the unit text leaves.
        PositiveNumericField(
            quantity, "请输入", onQuantityChange, onFieldFocus,
            Modifier.weight(1f), TextAlign.End,
            bringIntoViewOnFocus = false,
            focusRequester = qtyFocus,
            onFocusScroll = focusNext,
        )
        Text("吨", Modifier.padding(start = 4.dp), color = Color(0xFF333333), fontSize = 17.sp)
    }
}

@Composable
private fun RowScope.priceRow(priceMin: String, onPriceMinChange: (String) -> Unit,
    onPriceMinFocus: () -> Unit, priceMinFocus: FocusRequester, focusNext:() -> Unit,
    priceMax: String, onPriceMaxChange: (String) -> Unit, onPriceMaxFocus: () -> Unit,
    priceMaxFocus: FocusRequester) {
    Text("价格", color = LabelColor, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both price fields get the same focusNext, so pressing Next in either one runs the same
        // action. Moving from minimum to maximum depends on what the caller passes.
        PillNumberField(priceMin, "最低价", onPriceMinChange,
            onPriceMinFocus,
            focusNext,
            priceMinFocus)
        Text("-", Modifier.padding(horizontal = 4.dp), color = Color(0xFF999999), fontSize = 16.sp)
        PillNumberField(priceMax, "最高价", onPriceMaxChange,
            onPriceMaxFocus,
            focusNext,
            priceMaxFocus)
        Text("元/吨", Modifier.padding(start = 4.dp), color = Color(0xFF333333), fontSize = 17.sp)
    }
}

@Composable
private fun MetaRow(
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // clickable is added only for a non-null onClick. It comes before padding, so the click area
    // includes the 14dp vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
    // The divider is emitted after the Row, so it sits beneath the row only when MetaRow is placed
    // in a Column.
    if (showDivider) HorizontalDivider(color = DividerColor)
}

/*
 * Builds the publish form screen body, which shows either a loading spinner or a scrolling column
 * with an editor panel and a meta panel. One snapshot of PublishFormUiState supplies every
 * displayed value. User edits go to PublishFormViewModel through remembered callbacks. Layout
 * coordinates of the column, description, meta box, quantity row and price row are written into
 * shared MutableState holders, and the scroll helpers later read them back together with
 * BringIntoViewRequesters. The IME-related FormImeScrollHost is passed to every handler that
 * scrolls or dismisses the keyboard.
 */
// Content of the publish form: a loading indicator while loading, otherwise the
// scrollable editor panel and meta panel with their callbacks wired up.
@Composable
private fun PublishFormContent(
    host: FormImeScrollHost, scrollState: ScrollState, uiState: State<PublishFormUiState>, model: PublishFormViewModel,
    descRequester: BringIntoViewRequester, titleFocus: FocusRequester, titleRequester: BringIntoViewRequester,
    imageRequester: BringIntoViewRequester, metaRequester: BringIntoViewRequester, imeScrollState: FormImeScrollState,
    descFieldCoords: MutableState<LayoutCoordinates?>, imagePreviewIndex: MutableIntState, imagePreviewOpen: MutableState<Boolean>,
    videoPreviewIndex: MutableIntState, videoPreviewOpen: MutableState<Boolean>,
    fallbackMediaKind: MutableState<String?>, pendingMediaKind: MutableState<String?>,
    formBottomCoords: MutableState<LayoutCoordinates?>, categoryRequester: BringIntoViewRequester,
    quantityRequester: BringIntoViewRequester, priceRequester: BringIntoViewRequester,
    quantityFocus: FocusRequester, priceMinFocus: FocusRequester, priceMaxFocus: FocusRequester,
    context: Context,
    regionSheetState: MutableState<Boolean>, categorySheetState: MutableState<Boolean>, companySheetState: MutableState<Boolean>,
    quantityRowCoords: MutableState<LayoutCoordinates?>, priceRowCoords: MutableState<LayoutCoordinates?>,
    guard: NumericToastGuard, padding: PaddingValues
) {
    // The state value is read once here, so every field below comes from the same snapshot.
    // Reading it during composition also makes this composable recompose whenever the state
    // changes.
    val ui = uiState.value
    // While loading, nothing else is composed. No requester, focus target or bounds callback is
    // attached until loading becomes false.
    if (ui.loading) {
        // The scaffold padding is still applied, so the spinner is centred in the same area the
        // form will later fill.
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = ThemeGreen)
        }
        return
    }
    // Modifier order matters here. The outer padding and onGloballyPositioned come before
    // verticalScroll, so the host receives the fixed viewport bounds rather than the scrolling
    // content. The trailing 8.dp padding sits inside the scroll and moves with the content.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .onGloballyPositioned(remember(host) { { coords -> onViewportCoordsChanged(host, coords) } })
            .verticalScroll(scrollState)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each callback is wrapped in remember so the panel receives the same lambda instances
        // across recompositions. A keyed lambda is rebuilt only when its keys, such as model or
        // host, change. The two preview callbacks update an index holder and an open flag as a
        // pair.
        PublishEditorPanel(
            title = ui.title,
            content = ui.desc,
            images = ui.images,
            videos = ui.videos,
            imageUploading = ui.uploadingImages,
            videoUploading = ui.uploadingVideos,
            onTitleChange = remember(model) { titleUpdater(model) },
            onContentChange = remember(model) { descUpdater(model) },
            // The focus handler receives the description's requester together with the
            // coordinates last written by onContentPositioned. Both feed into how the host
            // positions the description.
            onContentFocused = remember(host, descRequester) { descScrollRequest(host, descRequester, descFieldCoords) },
            onContentBlurred = remember(host) { { onFieldBlurred(host) } },
            onContentPositioned = remember { { coords -> onImageFieldCoords(descFieldCoords, coords) } },
            contentBringIntoViewRequester = descRequester,
            titleFocusRequester = titleFocus,
            titleBringIntoViewRequester = titleRequester,
            mediaBringIntoViewRequester = imageRequester,
            onRemoveImage = remember(model) { imageRemover(model) },
            onMoveImage = remember(model) { imageMover(model) },
            onPreviewImage = remember { { index -> onImageIndexChanged(imagePreviewIndex, imagePreviewOpen, index) } },
            onPreviewVideo = remember { { index -> onVideoIndexChanged(videoPreviewIndex, videoPreviewOpen, index) } },
            onRemoveVideo = remember(model) { videoRemover(model) },
            onMoveVideo = remember(model) { videoMover(model) },
            onAddImage = remember(uiState) { { onAddImageClick(uiState, fallbackMediaKind, pendingMediaKind) } },
            onAddVideo = remember(uiState) { { onAddVideoClick(uiState, fallbackMediaKind, pendingMediaKind) } }
        )
        // Fixed gap that separates the editor panel from the meta panel.
        Spacer(Modifier.height(9.dp))
        // This box is the scroll target for metaRequester. Its position is stored in
        // formBottomCoords, which the category, quantity and price scroll helpers read as the
        // reference frame for their own field bounds.
        Box(
            modifier = Modifier
                .bringIntoViewRequester(metaRequester)
                .onGloballyPositioned(remember { { coords -> onVideoFieldCoords(formBottomCoords, coords) } }),
            contentAlignment = Alignment.TopStart
        ) {
            // Counts come straight from the list sizes. For example, three selected regions pass
            // regionCount = 3 next to regionLabel. A null selectedCompany becomes an empty company
            // name through orEmpty. The quantity and price handlers all receive the same guard and
            // context.
            PublishMetaPanel(
                regionLabel = ui.regionsLabel,
                regionCount = ui.regions.size,
                categoryLabel = ui.categoryLabel,
                categoryCount = ui.categoryIds.size,
                quantity = ui.quantity,
                priceMin = ui.priceMin,
                priceMax = ui.priceMax,
                onRegionClick = remember { { onOpenRegionPicker(regionSheetState) } },
                onCategoryClick = remember { { onOpenCategoryPicker(categorySheetState) } },
                companyName = ui.selectedCompany?.company_name.orEmpty(),
                companySelectable = ui.companySelectable,
                onCompanyClick = remember { { onOpenCompanyPicker(companySheetState) } },
                categoryRequester = categoryRequester,
                quantityRequester = quantityRequester,
                priceRequester = priceRequester,
                quantityFocus = quantityFocus,
                priceMinFocus = priceMinFocus,
                priceMaxFocus = priceMaxFocus,
                onQuantityPositioned = remember { { coords -> onPriceMinCoords(quantityRowCoords, coords) } },
                onPricePositioned = remember(host) { { coords -> onContentBottomCoords(host, priceRowCoords, coords) } },
                onQuantityChange = remember(context, model) { { onQuantityChanged(model, guard, context, it) } },
                onQuantityBlur = remember(context, model, uiState, host) { { onQuantityBlurred(model, host, uiState, guard, context) } },
                onQuantityFocus = remember(host, quantityRequester) { {
                    // Combines the quantity requester with two recorded bounds: the quantity row
                    // from onQuantityPositioned and the meta box from the modifier above. Both must
                    // have been laid out at least once before they hold meaningful values.
                    onPriceMinFocused(quantityRequester, quantityRowCoords, host, formBottomCoords)
                }},
                onPriceMinChange = remember(context, model) { { onPriceMinChanged(model, guard, context, it) } },
                onPriceMinBlur = remember(context, model, uiState, host) { { onPriceMinBlurred(model, host, uiState, guard, context) } },
                onPriceMaxChange = remember(context, model) { { onPriceMaxChanged(model, guard, context, it) } },
                onPriceMaxBlur = remember(context, model, uiState, host) { { onPriceMaxBlurred(model, host, uiState, guard, context) } },
                onPriceFocus = remember(host, priceRequester) { {
                    // Works like the quantity scroll, but uses the price row's bounds, which
                    // onPricePositioned records through the host.
                    onPriceMaxFocused(priceRequester, priceRowCoords, host, formBottomCoords)
                }}
            )
        }
        // Extends the scrollable content by imeScrollState.bottomSpacer. This lets the column
        // scroll further than the two panels alone would allow.
        Spacer(Modifier.height(imeScrollState.bottomSpacer))
    }
}

/*
 * These private handlers turn the publish form's UI events into view model calls and writes to
 * hoisted Compose state. They keep no state of their own: every state holder arrives as a
 * parameter. Media picking runs in two steps. An add click records the requested kind, and
 * onMediaPicked later reads that kind to route the returned URIs. Each numeric field is validated
 * by its view model update on every change, then validated again on blur with the stored value.
 * Each picker flag is set true on open and false on a pick or a dismiss.
 */
/**
 * Hands the viewport's layout coordinates to the shared scroll host, which the focus handlers
 * below also receive.
 */
private fun onViewportCoordsChanged(host: FormImeScrollHost, coords: LayoutCoordinates) {
    host.viewportCoords = coords
}

private fun onFieldBlurred(host: FormImeScrollHost) {
    host.markBlurred()
}

private fun onImageFieldCoords(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) {
    setImageFieldCoords(state, coords)
}

/**
 * Stores the tapped index before opening the image picker, so the picker is opened with the index
 * already in place.
 */
private fun onImageIndexChanged(state: MutableIntState, state1: MutableState<Boolean>, index: Int) {
    setImageIndex(state, index)
    setImagePickerOpen(state1, true)
}

private fun onVideoIndexChanged(state: MutableIntState, state1: MutableState<Boolean>, index: Int) {
    setVideoIndex(state, index)
    setVideoPickerOpen(state1, true)
}

private fun onAddImageClick(state: State<PublishFormUiState>, state1: MutableState<String?>, state2: MutableState<String?>) {
    // The limit is checked against the UI state at click time. With 5 images, 5 >= 5 shows the
    // toast and no kind is written, so no later pick is routed as an image.
    if (readPublishState(state).images.size >= 5) {
        AppToast.show("最多上传5张图片")
    } else {
        // Both kinds are written because onMediaPicked clears only the pending one. A result that
        // arrives after that clear still falls back to the last requested kind.
        writeFallbackKind(state1, "image")
        writePendingKind(state2, "image")
    }
}

private fun onAddVideoClick(state: State<PublishFormUiState>, state1: MutableState<String?>, state2: MutableState<String?>) {
    // Same two-kind scheme as images, with a limit of 3. Two existing videos pass, and three show
    // the toast.
    if (readPublishState(state).videos.size >= 3) {
        AppToast.show("最多上传3个视频")
    } else {
        writeFallbackKind(state1, "video")
        writePendingKind(state2, "video")
    }
}

private fun onVideoFieldCoords(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) {
    setVideoFieldCoords(state, coords)
}

private fun onOpenCompanyPicker(state: MutableState<Boolean>) {
    setCompanyPickerOpen(state, true)
}

private fun onOpenRegionPicker(state: MutableState<Boolean>) {
    setRegionPickerOpen(state, true)
}

private fun onOpenCategoryPicker(state: MutableState<Boolean>) {
    setCategoryPickerOpen(state, true)
}

private fun onPriceMinCoords(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) {
    setPriceMinCoords(state, coords)
}

/**
 * The same coordinates go both to local state and to the host, so each holds the form's content
 * bottom.
 */
private fun onContentBottomCoords(host: FormImeScrollHost, state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) {
    setContentBottomCoords(state, coords)
    host.formContentBottomCoords = coords
}

/**
 * Whatever updateQuantity returns for the typed text is passed to showNumericHint together with
 * the guard and context.
 */
private fun onQuantityChanged(model: PublishFormViewModel, guard: NumericToastGuard, context: Context, value: String) {
    showNumericHint(guard, context, model.updateQuantity(value))
}

private fun onQuantityBlurred(
    model: PublishFormViewModel,
    host: FormImeScrollHost,
    state: State<PublishFormUiState>,
    guard: NumericToastGuard,
    context: Context
) {
    // On blur, the stored quantity is sent again instead of new text, with the second argument
    // true. The result takes the same hint path, and only then is the host marked blurred.
    showNumericHint(guard, context, model.updateQuantity(readPublishState(state).quantity, true))
    host.markBlurred()
}

private fun onPriceMinFocused(
    requester: BringIntoViewRequester,
    state: MutableState<LayoutCoordinates?>,
    host: FormImeScrollHost,
    state1: MutableState<LayoutCoordinates?>
) {
    // The coordinates are read inside a lambda, so requestScrollField gets the value current
    // when it calls it, not the value at focus time.
    host.requestScrollField(state1, requester) { readPriceMinCoords(state) }
}

private fun onPriceMinChanged(model: PublishFormViewModel, guard: NumericToastGuard, context: Context, value: String) {
    showNumericHint(guard, context, model.updatePriceMin(value))
}

private fun onPriceMinBlurred(
    model: PublishFormViewModel,
    host: FormImeScrollHost,
    state: State<PublishFormUiState>,
    guard: NumericToastGuard,
    context: Context
) {
    showNumericHint(guard, context, model.updatePriceMin(readPublishState(state).priceMin, true))
    host.markBlurred()
}

private fun onPriceMaxChanged(model: PublishFormViewModel, guard: NumericToastGuard, context: Context, value: String) {
    showNumericHint(guard, context, model.updatePriceMax(value))
}

private fun onPriceMaxBlurred(
    model: PublishFormViewModel,
    host: FormImeScrollHost,
    state: State<PublishFormUiState>,
    guard: NumericToastGuard,
    context: Context
) {
    showNumericHint(guard, context, model.updatePriceMax(readPublishState(state).priceMax, true))
    host.markBlurred()
}

private fun onPriceMaxFocused(
    requester: BringIntoViewRequester,
    state: MutableState<LayoutCoordinates?>,
    host: FormImeScrollHost,
    state1: MutableState<LayoutCoordinates?>
) {
    // Same lazy read as the minimum-price field, using the maximum-price coordinates.
    host.requestScrollField(state1, requester) { readPriceMaxCoords(state) }
}

private fun onClearPendingKind(state: MutableState<String?>) {
    writePendingKind(state, null)
}

private fun onMediaPicked(
    model: PublishFormViewModel,
    context: Context,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    state2: MutableState<Boolean>,
    uris: List<Uri>
) {
    // The pending kind is cleared after each pick; the fallback keeps the last requested kind.
    val kind = readPendingKind(state) ?: readFallbackKind(state1)
    // The pending kind is cleared before dispatch, so the next result falls back unless a new add
    // click sets it again.
    writePendingKind(state, null)
    // If the kind is null or any other string, the URIs are dropped. Only the video branch closes
    // a picker; the image picker flag is left unchanged here.
    if (kind == "image") {
        model.enqueueAddImages(context, uris)
    } else if (kind == "video") {
        setVideoPickerOpen(state2, false)
        model.enqueueAddVideos(context, uris)
    }
}

private fun onCategoryPickerDismiss(state: MutableState<Boolean>) {
    setCategoryPickerOpen(state, false)
}

private fun onCategoriesPicked(
    model: PublishFormViewModel,
    state: MutableState<Boolean>,
    ids: List<Int>,
    names: Map<Int, String>
) {
    // The picked ids and names are applied first, and only then is the picker closed.
    model.pickCategories(ids, names)
    setCategoryPickerOpen(state, false)
}

private fun onCompanyPicked(model: PublishFormViewModel, state: MutableState<Boolean>, company: MyCompanyItem) {
    // Only the company's id is passed to the view model.
    model.selectCompany(company.company_id)
    setCompanyPickerOpen(state, false)
}

private fun onCompanyPickerDismiss(state: MutableState<Boolean>) {
    setCompanyPickerOpen(state, false)
}

private fun onRegionPickerDismiss(state: MutableState<Boolean>) {
    setRegionPickerOpen(state, false)
}

private fun onRegionsPicked(model: PublishFormViewModel, state: MutableState<Boolean>, picked: List<PickedRegion>) {
    model.pickRegions(picked)
    setRegionPickerOpen(state, false)
}

private fun onImagePickerDismiss(state: MutableState<Boolean>) {
    setImagePickerOpen(state, false)
}

private fun onVideoPickerDismiss(state: MutableState<Boolean>) {
    setVideoPickerOpen(state, false)
}

/*
 * Renders a capsule-shaped input for decimal numbers, with centred dark text and a grey hint shown
 * while the value is empty. The field remembers its last focus state, so callers are told once
 * when focus arrives and once when it leaves, not on every focus event.
 */

// 框式数字输入：居中、深色大字、灰色胶囊
@Composable
private fun PillNumberField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onFocusLost: () -> Unit,
    onFocusGained: (() -> Unit)? = null,
    externalFocusRequester: FocusRequester? = null
) {
    // Previous focus state, kept across recompositions. It starts false, so the first unfocused
    // event after the field attaches triggers neither onFocusLost nor onFocusGained.
    var wasFocused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = Color(0xFF333333), fontSize = 15.sp, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        cursorBrush = SolidColor(ThemeGreen),
        modifier = Modifier
            .width(88.dp)
            .height(29.dp)
            .switchImeKeyboardType(KeyboardType.Decimal)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFF7F7F7))
            .padding(horizontal = 8.dp, vertical = 0.dp)
            .then(if (externalFocusRequester != null) Modifier.focusRequester(externalFocusRequester) else Modifier)
            .onFocusChanged { state ->
                // Detect 获得焦点 (transition from unfocused to focused)
                if (state.isFocused && !wasFocused && onFocusGained != null) {
                    // Runs only on the change from unfocused to focused. Further focused events
                    // while wasFocused is already true are ignored.
                    onFocusGained()
                }
                // Detect 失去焦点 (transition from focused to unfocused)
                if (wasFocused && !state.isFocused) {
                    // Runs only on the change from focused to unfocused, so a field that was never
                    // focused never reports a loss.
                    onFocusLost()
                }
                // Updated after both checks, because each check compares the new state with the
                // old one. Setting it earlier would stop both callbacks from ever firing.
                wasFocused = state.isFocused
            },
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The hint is drawn only while value is empty, centred in the same Box as the
                // typed text.
                if (value.isEmpty()) {
                    Text(text = placeholder, color = Placeholder, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Drawn after the hint so the editable text and cursor appear on top of it.
                inner()
            }
        }
    )
}
