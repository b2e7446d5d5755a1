/*
 * Renders the job-publish form for a given type, or edits a draft when draftId is positive, on top
 * of PublishFormViewModel, whose state flow is collected here and fed back into every child. The
 * screen holds only UI flags: which picker or preview is open, the pending camera URI, and the
 * salary and working-hours values shared by the bottom bar and the content. It also holds the
 * scroll state, bring-into-view requesters and focus requesters that the bottom bar uses to reach
 * fields in the content. Picks, captures and picker confirmations call model methods, and the
 * updated state flows back through the collected state. Pickers and previews are drawn after the
 * Scaffold so they sit above it.
 */
package com.telrelia.app.ui.publish

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.company.CompanyPickerSheet
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.NumericToastGuard
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.media.rememberCameraPermissionRunner
import com.telrelia.app.ui.mine.ProfileMultiCategoryPicker
import java.io.File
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
 * The default model comes from a factory built with type and draftId, so the form starts with the
 * right mode and draft.
 */
@Composable
fun PublishFormScreen(
    type: Int,
    draftId: Int = 0,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    onClose: () -> Unit = {},
    handle: SavedStateHandle? = null,
    model: PublishFormViewModel = viewModel(factory = PublishFormViewModelFactory(type, draftId)),
) {
    // Collecting the state flow recomposes the screen on every new state the model emits.
    val uiState by model.state.collectAsState()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // A draftId of 0 (the default) or anything below counts as a new post; only positive ids are
    // edits.
    val isEdit = draftId > 0
    // Keyed on loadError, so a toast appears once per distinct error value; a null error shows
    // nothing, and the same message set twice in a row does not toast again.
    LaunchedEffect(uiState.loadError) {
        uiState.loadError?.let { AppToast.show(it) }
    }

    var categoryPickerVisible by remember { mutableStateOf(false) }
    var regionPickerVisible by remember { mutableStateOf(false) }
    var companyPickerVisible by remember { mutableStateOf(false) }
    // Null hides the media sheet; "video" opens it in video mode, and any other value opens it in
    // image mode.
    var mediaKind by remember { mutableStateOf<String?>(null) }
    var mediaType by remember { mutableStateOf("image") }
    // Written just before a camera launch so the result callback can find where the capture was
    // saved; photo and video share this slot, since only one capture runs at a time.
    var captureUri by remember { mutableStateOf<Uri?>(null) }
    var showImagePreview by remember { mutableStateOf(false) }
    var imagePreviewIndex by remember { mutableIntStateOf(0) }
    var showVideoPreview by remember { mutableStateOf(false) }
    var videoPreviewIndex by remember { mutableIntStateOf(0) }

    // Only a reported success with a known URI adds the photo; a cancelled capture leaves the form
    // unchanged. The model call runs on the screen's coroutine scope.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
        val uri = captureUri
        if (success && uri != null) {
            coroutineScope.launch { model.addCapturedImage(context, uri) }
        }
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { success: Boolean ->
        val uri = captureUri
        if (success && uri != null) {
            coroutineScope.launch { model.addCapturedVideo(context, uri) }
        }
    }
    // The returned runner is called with each camera launch action below.
    val runCameraPermission = rememberCameraPermissionRunner { }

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
    // The bottom bar receives only the job-title, salary and type requesters; categoryBar and
    // regionBar go to the content alone.
    val categoryBar = remember { BringIntoViewRequester() }
    val regionBar = remember { BringIntoViewRequester() }
    val jobTitleBar = remember { BringIntoViewRequester() }
    val salaryBar = remember { BringIntoViewRequester() }
    val typeCategoryBar = remember { BringIntoViewRequester() }
    val typeRegionBar = remember { BringIntoViewRequester() }
    val typeCompanyBar = remember { BringIntoViewRequester() }
    // Focus requesters are created here so the bottom bar can move focus into contact and
    // job-title fields that live in the content.
    val jobTitleFocus = remember { FocusRequester() }
    val contactNameFocus = remember { FocusRequester() }
    val contactPhoneFocus = remember { FocusRequester() }
    val contactWechatFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Hoisted here because both the bottom bar and the content read and replace these values; null
    // means not yet set. salaryDescExtra goes only to the content.
    var salaryAmounts by remember { mutableStateOf<MutableMap<String, String>?>(null) }
    var salaryUnit by remember { mutableStateOf<String?>(null) }
    var workingHours by remember { mutableStateOf<String?>(null) }
    var salaryDescExtra by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { PublishFormTopBar(type = type, onBack = onBack) },
        bottomBar = {
            PublishFormBottomBar(
                host = formImeHost,
                scope = coroutineScope,
                model = model,
                isEdit = isEdit,
                onSuccess = onSuccess,
                scrollState = formScrollState,
                jobTitleBar = jobTitleBar,
                keyboardController = keyboardController,
                salaryBar = salaryBar,
                typeCategoryBar = typeCategoryBar,
                typeRegionBar = typeRegionBar,
                typeCompanyBar = typeCompanyBar,
                jobTitleFocus = jobTitleFocus,
                salaryAmounts = salaryAmounts,
                onSalaryAmountsChange = { salaryAmounts = it },
                categoryPickerVisible = categoryPickerVisible,
                onCategoryPickerVisibleChange = { categoryPickerVisible = it },
                workingHours = workingHours,
                onWorkingHoursChange = { workingHours = it },
                contactNameFocus = contactNameFocus,
                salaryUnit = salaryUnit,
                onSalaryUnitChange = { salaryUnit = it },
                contactPhoneFocus = contactPhoneFocus,
                contactWechatFocus = contactWechatFocus,
                uiState = uiState,
            )
        },
        containerColor = PageBg,
    ) { paddingValues ->
        PublishFormContent(
            host = formImeHost,
            scrollState = formScrollState,
            uiState = uiState,
            model = model,
            regionBar = regionBar,
            jobTitleFocus = jobTitleFocus,
            jobTitleBar = jobTitleBar,
            salaryBar = salaryBar,
            categoryBar = categoryBar,
            imeScroll = formImeScroll,
            salaryDescExtra = salaryDescExtra,
            onSalaryDescExtraChange = { salaryDescExtra = it },
            imagePreviewIndex = imagePreviewIndex,
            onImagePreviewIndexChange = { imagePreviewIndex = it },
            showImagePreview = showImagePreview,
            onShowImagePreviewChange = { showImagePreview = it },
            videoPreviewIndex = videoPreviewIndex,
            onVideoPreviewIndexChange = { videoPreviewIndex = it },
            showVideoPreview = showVideoPreview,
            onShowVideoPreviewChange = { showVideoPreview = it },
            mediaType = mediaType,
            onMediaTypeChange = { mediaType = it },
            mediaKind = mediaKind,
            onMediaKindChange = { mediaKind = it },
            salaryAmounts = salaryAmounts,
            onSalaryAmountsChange = { salaryAmounts = it },
            typeCategoryBar = typeCategoryBar,
            typeRegionBar = typeRegionBar,
            typeCompanyBar = typeCompanyBar,
            contactNameFocus = contactNameFocus,
            contactPhoneFocus = contactPhoneFocus,
            contactWechatFocus = contactWechatFocus,
            context = context,
            regionPickerVisible = regionPickerVisible,
            onRegionPickerVisibleChange = { regionPickerVisible = it },
            categoryPickerVisible = categoryPickerVisible,
            onCategoryPickerVisibleChange = { categoryPickerVisible = it },
            companyPickerVisible = companyPickerVisible,
            onCompanyPickerVisibleChange = { companyPickerVisible = it },
            workingHours = workingHours,
            onWorkingHoursChange = { workingHours = it },
            salaryUnit = salaryUnit,
            onSalaryUnitChange = { salaryUnit = it },
            numericToastGuard = numericToastGuard,
            paddingValues = paddingValues,
        )
    }

    // The sheet is always composed, and its visible flag follows mediaKind. maxItems is the
    // remaining room, clamped to at least 1: with 5 images attached it is max(0, 1) = 1. Any other
    // kind value gives 1.
    CustomMediaPickerSheet(
        visible = mediaKind != null,
        kind = if (mediaKind == "video") MediaPickerKind.Video else MediaPickerKind.Image,
        maxItems = when (mediaKind) {
            "image" -> (PUBLISH_MAX_IMAGES - uiState.images.size).coerceAtLeast(1)
            "video" -> (PUBLISH_MAX_VIDEOS - uiState.videos.size).coerceAtLeast(1)
            else -> 1
        },
        showTakePhoto = mediaKind == "image",
        showTakeVideo = mediaKind == "video",
        onDismiss = { mediaKind = null },
        onPickExisting = { items ->
            items.forEach { item ->
                if (item.isVideo) {
                    // Each picked item is routed by its own isVideo flag rather than by the
                    // sheet's mode.
                    model.addVideoPick(item.uri)
                } else {
                    model.addImagePick(item.uri)
                }
            }
        },
        onTakePhoto = ::launchTakePhoto,
        onRecordVideo = ::launchTakeVideo,
    )

    // Composed only while open, so the picker starts fresh each time. Current ids become a set for
    // selection marks, and a confirm writes ids and names together before closing.
    if (categoryPickerVisible) {
        ProfileMultiCategoryPicker(
            visible = true,
            loading = uiState.loadingCategories,
            categories = uiState.categories,
            selectedIds = uiState.categoryIds.toSet(),
            subtitleMap = emptyMap(),
            maxSelect = 10,
            hint = "最多10个类目 选择后放到这里也可支持删除",
            allowRemoveExisting = true,
            onDismiss = { categoryPickerVisible = false },
            onConfirm = { ids, names ->
                model.setCategories(ids, names)
                categoryPickerVisible = false
            },
        )
    }
    // Choosing a company updates the model and closes the sheet in the same step; dismissing
    // closes it without a change.
    if (companyPickerVisible) {
        CompanyPickerSheet(
            companies = uiState.companies,
            selectedId = uiState.companyId,
            onSelect = {
                model.setCompany(it)
                companyPickerVisible = false
            },
            onDismiss = { companyPickerVisible = false },
            title = "选择发布企业",
        )
    }
    // Confirmation replaces the regions as a whole; up to 10 may be chosen.
    if (regionPickerVisible) {
        PublishMultiRegionPicker(
            visible = true,
            regions = uiState.regions,
            maxSelect = 10,
            onDismiss = { regionPickerVisible = false },
            onConfirm = { regions ->
                model.setRegions(regions)
                regionPickerVisible = false
            },
        )
    }

    // Both the flag and at least one image with a display source are required. While no image has
    // a source, the flag can stay true and nothing is shown.
    if (showImagePreview && uiState.images.any { it.displaySource() != null }) {
        PublishUploadImagePreview(
            images = uiState.images,
            index = imagePreviewIndex,
            onDismiss = { showImagePreview = false },
            onRemove = model::removeImage,
        )
    }
    // Mirrors the image preview: it needs at least one video with a non-blank display URL, and
    // removal goes straight to the model.
    if (showVideoPreview && uiState.videos.any { it.displayUrl().isNotBlank() }) {
        PublishUploadVideoPreview(
            videos = uiState.videos,
            index = videoPreviewIndex,
            onDismiss = { showVideoPreview = false },
            onRemove = model::removeVideo,
        )
    }
}
