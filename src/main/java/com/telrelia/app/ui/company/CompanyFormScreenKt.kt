/*
 * A Compose screen for adding or editing a company profile, built on a CompanyFormViewModel whose
 * state drives every field, sheet and dialog. The screen keeps local flags that decide which
 * picker, preview or dialog is showing, and sends user edits and picks back through the view
 * model's setters. Location runs through a permission runner: a pending action set before the
 * request decides what happens on grant, either the map search or a manual address dialog. Saving
 * hides the keyboard, calls vm.save, and sends the result message either to a field error or to a
 * toast. Picked media URIs are copied to cache files before the view model receives them.
 */
package com.telrelia.app.ui.company

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.location.rememberLocationPermissionRunner
import com.telrelia.app.ui.location.hasLocationPermission
import com.telrelia.app.ui.media.AvatarCropScreen
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.mine.ProfileMultiCategoryPicker
import com.telrelia.app.ui.mine.ProfileOptionSheet
import com.telrelia.app.ui.mine.ProfileThemeGreen
import com.telrelia.app.ui.publish.PublishUploadImagePreview
import com.telrelia.app.ui.publish.PublishUploadVideoPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Applied with take in the manual address dialog, so typed or pasted text longer than 120
 * characters keeps only its first 120.
 */
private const val MANUAL_ADDRESS_MAX_LEN = 120

/**
 * Caps company images: the add slot disappears at this count, and the image picker's maxSelect is
 * this value minus the images already added.
 */
private const val ADD_COMPANY_MAX_IMAGES = 5

/**
 * Passed as maxSelect to the category picker for both purchase and supply categories.
 */
private const val ADD_COMPANY_MAX_CATEGORIES = 50

private const val ADD_COMPANY_DESC_MAX_LEN = 500

/**
 * Enforced on every name change, so pasting 40 characters stores only the first 30.
 */
private const val COMPANY_NAME_MAX_LEN = 30

private const val ADD_COMPANY_DAILY_LABEL = "日回收量"

private const val ADD_COMPANY_CATEGORY_HINT = "最多50个类目 选择后放到这里也可支持删除"

/**
 * Routes a save message to a form field by substring, checked in the order name, type, address, so
 * a message holding both the name and address labels targets COMPANY_NAME; null means the message
 * is only toasted.
 */
private fun companyFormValidationTarget(message: String): CompanyFormFieldTarget? =
    when {
        "企业名称" in message -> CompanyFormFieldTarget.COMPANY_NAME
        "企业类型" in message -> CompanyFormFieldTarget.COMPANY_TYPE
        "地址" in message -> CompanyFormFieldTarget.ADDRESS
        else -> null
    }

/**
 * forceAddMode and editId only build the view model factory here; forceAddMode also picks the top
 * bar title and stops onSaved from being called after a successful save.
 */
@Composable
fun CompanyFormScreen(
    savedStateHandle: SavedStateHandle,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onPickLocation: (Double, Double) -> Unit,
    forceAddMode: Boolean = false,
    editId: Int = 0,
    vm: CompanyFormViewModel =
        viewModel(factory = CompanyFormViewModelFactory(forceAddMode, editId)),
) {
    // state is a delegated read, so lambdas remembered below still see the latest state each time
    // they run, not the value from when they were created.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Key of the open option sheet; null means no sheet is shown.
    var hashtagPicker by remember { mutableStateOf<String?>(null) }
    var showAvatarPicker by remember { mutableStateOf(false) }
    var avatarCropUri by remember { mutableStateOf<Uri?>(null) }
    // mediaPickerKind controls whether the media sheet shows and its media type, and it is cleared
    // on dismiss; mediaPickerType keeps the chosen branch for the picked-files handler.
    var mediaPickerKind by remember { mutableStateOf<String?>(null) }
    var mediaPickerType by remember { mutableStateOf("image") }
    var categoryPickerKind by remember { mutableStateOf<CategoryKind?>(null) }
    var showImagePreview by remember { mutableStateOf(false) }
    var previewImageIndex by remember { mutableStateOf(0) }
    var showVideoPreview by remember { mutableStateOf(false) }
    var showManualAddressDialog by remember { mutableStateOf(false) }
    var manualAddressInput by remember { mutableStateOf("") }
    // Guards the entry-time permission prompt so it runs at most once per screen instance.
    var askedLocationOnEnter by remember { mutableStateOf(false) }
    // Action to run once the location permission is granted; null falls back to the manual address dialog.
    var pendingLocationGrantAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Hides the keyboard and clears focus at once, then after 120 ms closes the dialog and does
    // both again, so focus and keyboard are cleared before and after the dialog goes away.
    val dismissManualAddressDialog = remember(scope, focusManager, keyboardController) {
        {
            keyboardController?.hide()
            focusManager.clearFocus(force = true)
            scope.launch {
                delay(120)
                showManualAddressDialog = false
                keyboardController?.hide()
                focusManager.clearFocus(force = true)
            }
            // Makes the lambda return Unit instead of the Job from launch, so it fits the () ->
            // Unit slots of onDismissRequest and onClick.
            Unit
        }
    }
    // consumeVerifyStatusFailed resets the flag, so each failure shows the toast once and a later
    // failure changes the key again.
    LaunchedEffect(state.verifyStatusFailed) {
        if (state.verifyStatusFailed) {
            AppToast.show("审核状态获取失败")
            vm.consumeVerifyStatusFailed()
        }
    }
    // Reacts only to true values of location_picker_ready; the key is removed before
    // vm.onLocationPicked so the same true value is not handled twice if this effect starts again.
    LaunchedEffect(savedStateHandle) {
        savedStateHandle.getStateFlow("location_picker_ready", false)
            .filter { it }
            .collect {
                savedStateHandle.remove<Boolean>("location_picker_ready")
                vm.onLocationPicked()
            }
    }
    val openLocationMapSearch = remember(onPickLocation) {
        {
            onPickLocation(state.latitude, state.longitude)
        }
    }
    val openManualAddressInput = remember {
        {
            manualAddressInput = state.address
            showManualAddressDialog = true
        }
    }
    // Takes the pending action and clears it before running it, so a later grant cannot repeat it;
    // with no pending action a grant opens the manual address dialog.
    val onLocationPermissionGranted = remember(openManualAddressInput) {
        {
            val action = pendingLocationGrantAction
            pendingLocationGrantAction = null
            (action ?: openManualAddressInput).invoke()
        }
    }
    // A denial just drops the pending action; no dialog or map is opened.
    val onLocationPermissionDenied = remember {
        {
            pendingLocationGrantAction = null
        }
    }
    val requestLocationPermission = rememberLocationPermissionRunner(
        onGranted = onLocationPermissionGranted,
        onDenied = onLocationPermissionDenied,
    )
    // Runs once loading has finished; with no pending action set, granting here opens the manual
    // address dialog rather than the map.
    LaunchedEffect(state.loading) {
        if (!state.loading && !askedLocationOnEnter) {
            askedLocationOnEnter = true
            if (!hasLocationPermission(context)) {
                pendingLocationGrantAction = null
                requestLocationPermission()
            }
        }
    }
    val scrollState = rememberScrollState()
    val imeScrollState = rememberFormImeScroll(scrollState)
    // Used by the save handler to scroll a failing field into view; the name field also gets a
    // focus requester so it can take the cursor.
    val companyTypeRequester = remember { BringIntoViewRequester() }
    val addressRequester = remember { BringIntoViewRequester() }
    val companyNameRequester = remember { BringIntoViewRequester() }
    val detailRequester = remember { BringIntoViewRequester() }
    val companyNameFocusRequester = remember { FocusRequester() }
    // Per-field error texts; each is cleared as soon as the user edits or re-picks that field.
    var dailyVolumeError by remember { mutableStateOf<String?>(null) }
    var companyNameError by remember { mutableStateOf<String?>(null) }
    var companyTypeError by remember { mutableStateOf<String?>(null) }
    var addressError by remember { mutableStateOf<String?>(null) }
    Scaffold(
        containerColor = Color.White,
        topBar = {
            ProfileTopBar(
                if (forceAddMode) "新增企业" else "我的企业",
                onBack,
            )
        },
        bottomBar = {
            ProfileSaveBottomBar(
                enabled = !state.loading && !state.saving,
                saving = state.saving,
                onSave = {
                    keyboardController?.hide()
                    scope.launch {
                        // Waits 220 ms after asking the keyboard to hide, then saves; any field
                        // focus or scroll from the result comes after that pause.
                        delay(220)
                        val log = vm.save()
                        // An ignorable result shows nothing and never calls onSaved.
                        if (!log.isIgnorable) {
                            // A success with a blank message becomes the default saved text; a
                            // failure keeps its message as is, and a blank failure later falls
                            // back to the save-failed toast.
                            val msg = if (log.succ) log.msg.ifBlank { "已保存" } else log.msg
                            val target = companyFormValidationTarget(msg)
                            // A matched field shows the message inline instead of a toast: the
                            // name field is scrolled to and focused, the type sheet is reopened,
                            // and the address field is scrolled to.
                            if (target != null) {
                                when (target) {
                                    CompanyFormFieldTarget.COMPANY_NAME -> {
                                        companyNameError = msg
                                        companyNameRequester.bringIntoView()
                                        companyNameFocusRequester.requestFocus()
                                    }
                                    CompanyFormFieldTarget.COMPANY_TYPE -> {
                                        companyTypeError = msg
                                        hashtagPicker = "company_type"
                                    }
                                    CompanyFormFieldTarget.ADDRESS -> {
                                        addressError = msg
                                        addressRequester.bringIntoView()
                                    }
                                }
                            } else {
                                AppToast.show(msg.ifBlank { "保存失败" })
                            }
                            // Only in edit mode, and after the toast or field error has been set;
                            // in add mode the screen stays open after a success.
                            if (log.succ && !forceAddMode) onSaved()
                        }
                    }
                },
            )
        },
    ) { paddingValues ->
        ProfileFormBody(
            loading = state.loading,
            bottomPadding = paddingValues.calculateBottomPadding(),
            scrollState = scrollState,
            imePaddingFloor = imeScrollState.bottomFloor,
            imeScrollKey = imeScrollState.scrollKey,
            onFormFocusCleared = {
                imeScrollState.onFieldFocusCleared()
            },
        ) {
            CompanyEditAvatarSection(
                onPick = { showAvatarPicker = true },
            )
            CompanyTypeSection(
                value = state.companyType,
                error = companyTypeError,
                onPickType = {
                    companyTypeError = null
                    hashtagPicker = "company_type"
                },
                bringIntoViewRequester = companyTypeRequester,
            )
            // Names are cut to COMPANY_NAME_MAX_LEN before reaching the view model, and any shown
            // name error is cleared first.
            CompanyEditNameSection(
                name = state.companyName,
                error = companyNameError,
                onNameChange = { value ->
                    companyNameError = null
                    vm.setCompanyName(value.take(COMPANY_NAME_MAX_LEN))
                },
                focusRequester = companyNameFocusRequester,
                bringIntoViewRequester = companyNameRequester,
            )
            CompanyEditAddressSection(
                address = state.address,
                error = addressError,
                onAddressChange = { value ->
                    addressError = null
                    vm.setAddress(value)
                },
                onLocation = {
                    if (hasLocationPermission(context)) {
                        openLocationMapSearch()
                    } else {
                        pendingLocationGrantAction = openLocationMapSearch
                        requestLocationPermission()
                    }
                },
                bringIntoViewRequester = addressRequester,
            )
            CompanyEditDailyField(
                label = ADD_COMPANY_DAILY_LABEL,
                value = state.dailyVolume,
                error = dailyVolumeError,
                onValueChange = { value ->
                    dailyVolumeError = null
                    vm.setDailyVolume(value)
                },
            )
            // Only ids with an entry in categoryNames are displayed; ids without a name are
            // silently left out of the list. The draft is set before the picker opens.
            CompanyEditBuyCategorySection(
                purchaseNames = state.purchaseIds.mapNotNull { state.categoryNames[it] },
                onClick = {
                    vm.setCategoryDraft(state.purchaseIds, state.categoryNames)
                    categoryPickerKind = CategoryKind.Purchase
                },
            )
            CompanyEditSupplyCategorySection(
                supplyNames = state.supplyIds.mapNotNull { state.categoryNames[it] },
                onClick = {
                    vm.setCategoryDraft(state.supplyIds, state.categoryNames)
                    categoryPickerKind = CategoryKind.Supply
                },
            )
            CompanyEditDetailField(
                value = state.detail,
                onValueChange = { vm.setDetail(it.take(ADD_COMPANY_DESC_MAX_LEN)) },
                bringIntoViewRequester = detailRequester,
            )
            // Images are paired with their index so removal and preview act on that position; the
            // add slot hides at five images.
            CompanyEditMediaRow(
                label = "图片",
                items = state.images.mapIndexed { i, img -> i to img },
                thumb = { it.displaySource() },
                addSlot = state.images.size < ADD_COMPANY_MAX_IMAGES,
                onAdd = {
                    mediaPickerType = "image"
                    mediaPickerKind = "image"
                },
                onRemove = vm::removeImage,
                onPreview = { index ->
                    previewImageIndex = index
                    showImagePreview = true
                },
            )
            // At most one video: the add slot shows only while the list is empty, and there is no
            // thumbnail.
            CompanyEditMediaRow(
                label = "视频",
                items = state.videos.mapIndexed { i, vid -> i to vid },
                thumb = { null },
                addSlot = state.videos.size < 1,
                onAdd = {
                    mediaPickerType = "video"
                    mediaPickerKind = "video"
                },
                onRemove = vm::removeVideo,
                onPreview = { showVideoPreview = true },
            )
        }
    }
    // A local copy gives a stable non-null value to the branches and lambdas below.
    val h = hashtagPicker
    if (h != null) {
        // Only the exact key job_title selects job-title options; any other key shows company
        // types.
        val options = if (h == "job_title") state.jobTitleOptions else state.companyTypeOptions
        val title = if (h == "job_title") "请选择职位" else "请选择企业类型"
        val selectedId = if (h == "job_title") state.jobTitle else state.companyType
        ProfileOptionSheet(
            visible = true,
            title = title,
            options = options,
            selectedId = selectedId,
            onDismiss = { hashtagPicker = null },
            onPick = { option ->
                if (h == "job_title") {
                    vm.setJobTitle(option.id, option.name)
                } else {
                    vm.setCompanyType(option.id)
                }
            },
        )
    }
    // The focus requester and effect live inside this branch, so each opening gets fresh ones and
    // asks for focus 80 ms after the dialog appears, then shows the keyboard.
    if (showManualAddressDialog) {
        val addressFocusRequester = remember { FocusRequester() }
        LaunchedEffect(Unit) {
            delay(80)
            addressFocusRequester.requestFocus()
            keyboardController?.show()
        }
        AlertDialog(
            onDismissRequest = dismissManualAddressDialog,
            title = { Text("输入地址") },
            text = {
                OutlinedTextField(
                    value = manualAddressInput,
                    onValueChange = { new ->
                        manualAddressInput = new.take(MANUAL_ADDRESS_MAX_LEN)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(addressFocusRequester),
                )
            },
            confirmButton = {
                AppDialogSureButton(
                    onClick = {
                        manualAddressInput = manualAddressInput.trim()
                        vm.setAddress(manualAddressInput)
                        dismissManualAddressDialog()
                    },
                )
            },
            dismissButton = {
                AppDialogCancelButton(
                    onClick = dismissManualAddressDialog,
                )
            },
        )
    }
    // Set when the verify prompt is declined; the screen then leaves.
    var closingVerifyConfirm by remember { mutableStateOf(false) }
    // Leaves through onBack once the prompt is declined; the same flag hides the dialog at once,
    // so it does not show again while leaving.
    LaunchedEffect(closingVerifyConfirm) {
        if (closingVerifyConfirm) {
            onBack()
        }
    }
    // Shown while the view model asks for confirmation, until the user declines.
    if (state.showVerifyConfirm && !closingVerifyConfirm) {
        AppConfirmDialog(
            title = "提示",
            message = "此操作会让“我的企业”与发布的供求信息暂时不显示，需管理员审核后才能正常显示",
            onConfirm = { vm.confirmVerify() },
            onDismiss = { closingVerifyConfirm = true },
            confirmText = "确定",
            dismissText = "取消",
            confirmColor = ProfileThemeGreen,
            textAlign = TextAlign.Start,
        )
    }
    // The cropped image is copied to a cache file off the click; if the copy returns null the view
    // model is not called, but the crop screen still closes.
    avatarCropUri?.let { cropUri ->
        AvatarCropScreen(
            sourceUri = cropUri,
            onCancel = { avatarCropUri = null },
            onCropped = { uri ->
                scope.launch {
                    val file = uriToCacheFile(context, uri, "company_cover", ".jpg")
                    if (file != null) vm.onAvatarCropped(file)
                    avatarCropUri = null
                }
            },
        )
    }
    // Single-image picker for the cover; an empty selection leaves avatarCropUri null, so no crop
    // screen opens.
    CustomMediaPickerSheet(
        visible = showAvatarPicker,
        type = MediaPickerKind.Image,
        maxSelect = 1,
        false,
        false,
        onDismiss = { showAvatarPicker = false },
        onPicked = { uris ->
            showAvatarPicker = false
            avatarCropUri = uris.firstOrNull()
        },
        onPreviewVideo = { },
        onPreviewImages = { },
    )
    // Image picks are limited to the slots left, at least one: with 3 images, 5 − 3 gives 2; video
    // picks are always one.
    CustomMediaPickerSheet(
        visible = mediaPickerKind != null,
        type = if (mediaPickerKind == "video") {
            MediaPickerKind.Video
        } else {
            MediaPickerKind.Image
        },
        maxSelect = if (mediaPickerKind == "image") {
            (ADD_COMPANY_MAX_IMAGES - state.images.size).coerceAtLeast(1)
        } else {
            1
        },
        false,
        false,
        onDismiss = { mediaPickerKind = null },
        onPicked = { uris ->
            scope.launch {
                // Every picked image is copied and failed copies are skipped; for video only the
                // first URI is used.
                if (mediaPickerType == "image") {
                    uris.mapNotNull { uri ->
                        uriToCacheFile(context, uri, "company_img", ".jpg")
                    }.forEach { vm.addImage(it) }
                } else {
                    uris.firstOrNull()?.let { uri ->
                        uriToCacheFile(context, uri, "company_video", ".mp4")
                            ?.let { vm.addVideo(it, context) }
                    }
                }
                // The sheet closes only after all copies finish, not when the pick happens.
                mediaPickerKind = null
            }
        },
        onPreviewVideo = { },
        onPreviewImages = { },
    )
    // The picker starts from the current ids of the chosen kind; on confirm, a purchase pick keeps
    // the supply selection, and a supply pick sets supply only and keeps the purchase selection.
    categoryPickerKind?.let { kind ->
        ProfileMultiCategoryPicker(
            visible = true,
            loading = state.categoriesLoading,
            categories = state.categories,
            initialSelectedIds = when (kind) {
                CategoryKind.Purchase -> state.purchaseIds.toSet()
                CategoryKind.Supply -> state.supplyIds.toSet()
            },
            categoryNames = state.categoryNames,
            maxSelect = ADD_COMPANY_MAX_CATEGORIES,
            subtitle = ADD_COMPANY_CATEGORY_HINT,
            true,
            onDismiss = { categoryPickerKind = null },
            onConfirm = { ids, names ->
                when (kind) {
                    CategoryKind.Purchase -> vm.confirmPublishCategories(
                        ids = ids,
                        names = names,
                        keepSupplySelection = true,
                    )
                    CategoryKind.Supply -> vm.confirmPublishCategories(
                        ids = ids,
                        names = names,
                        purchase = false,
                        supply = true,
                        keepPurchaseSelection = true,
                    )
                }
                categoryPickerKind = null
            },
        )
    }
    // Opens only if at least one image has something to show, starting at the tapped index.
    if (showImagePreview && state.images.any { it.displaySource() != null }) {
        PublishUploadImagePreview(
            items = state.images,
            initialIndex = previewImageIndex,
            onDismiss = { showImagePreview = false },
            onRemoveAt = vm::removeImage,
        )
    }
    // Opens only if some video has a non-blank URL, and always starts at the first video.
    if (showVideoPreview && state.videos.any { it.displayUrl().isNotBlank() }) {
        PublishUploadVideoPreview(
            items = state.videos,
            startIndex = 0,
            onDismiss = { showVideoPreview = false },
            onRemoveAt = vm::removeVideo,
        )
    }
}
