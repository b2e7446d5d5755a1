/*
 * Shows the profile edit form with an avatar, a username field and a real-name field, all backed
 * by ProfileEditViewModel, whose state drives the loading, saving, uploading and verify flags.
 * Avatar changes go from the media picker or the camera through AvatarCropScreen, then
 * model.uploadAvatar. Save runs saveProfile. If a field is rejected,
 * locateProfileEditField scrolls to that field and focuses it instead of leaving. The
 * FormImeScrollHost receives coordinates for the viewport, each field, the form bottom and the
 * save bar, so a focused field can be lifted above the keyboard.
 */
package com.telrelia.app.ui.mine

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telrelia.app.R
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.media.AvatarCropScreen
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.media.createCaptureUri
import com.telrelia.app.ui.media.rememberCameraPermissionRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val USERNAME_MAX_LEN = 10
private const val REALNAME_MAX_LEN = 20

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(
    onBack: () -> Unit,
    onSaved: () -> Unit,
    model: ProfileEditViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by model.state.collectAsState()
    var showAvatarPicker by remember { mutableStateOf(false) }
    var cropSourceUri by remember { mutableStateOf<Uri?>(null) }
    var captureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val avatarUriState = remember { mutableStateOf<Uri?>(null) }
    var avatarUri by avatarUriState
    val avatarVersionState = remember { mutableIntStateOf(0) }
    var avatarVersion by avatarVersionState
    val keyboardController = LocalSoftwareKeyboardController.current
    val verifyFailedFlag = state.verifyStatusFailed
    // Keyed on the flag, so the toast fires once per failure; consumeVerifyStatusFailed clears it,
    // and the rerun keyed on false does nothing until the next failure.
    LaunchedEffect(verifyFailedFlag) {
        if (state.verifyStatusFailed) {
            AppToast.show("审核状态获取失败")
            model.consumeVerifyStatusFailed()
        }
    }

    val runCameraPermission = rememberCameraPermissionRunner {
        AppToast.show("需要相机权限")
    }
    // The TakePicture contract only returns a Boolean, so the file URI has to be kept in
    // captureUri before launch; only a successful shot with a known URI is sent on to cropping.
    val takeAvatarPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success && captureUri != null) cropSourceUri = captureUri
    }
    // The capture URI is created and stored inside the block handed to runCameraPermission, so no
    // file is created unless that block runs.
    fun launchTakeAvatarPhoto() {
        runCameraPermission {
            val uri = createCaptureUri(context, "avatar_pick", "jpg")
            captureUri = uri
            takeAvatarPhoto.launch(uri)
        }
    }

    // These requesters and coordinate holders are shared by the inline fields' focus callbacks and
    // by locateProfileEditField, so save-time validation and manual focus scroll to the same
    // place.
    val formScroll = rememberScrollState()
    val formIme = rememberFormImeScroll(formScroll)
    val formImeHost = formIme.host
    val fieldBringIntoViewUsername = remember { BringIntoViewRequester() }
    val fieldBringIntoViewRealname = remember { BringIntoViewRequester() }
    val focusRequesterUsername = remember { FocusRequester() }
    val focusRequesterRealname = remember { FocusRequester() }
    val usernameFieldCoordsState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    var usernameFieldCoords by usernameFieldCoordsState
    val realnameFieldCoordsState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    var realnameFieldCoords by realnameFieldCoordsState

    Scaffold(
        containerColor = Color.White,
        topBar = {
            TopAppBar(
                title = { Text("编辑资料") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        bottomBar = {
            if (!state.loading) {
                // The bar is absent while the profile loads and disabled while a save is running,
                // which keeps a second save from starting on top of the first.
                ProfileFooterButton(
                    text = "保存",
                    enabled = !state.saving,
                    onClick = {
                        scope.launch {
                            // A rejected field is scrolled to and focused instead of leaving the
                            // screen; only a successful save calls onSaved.
                            saveProfile(
                                model = model,
                                onSaved = onSaved,
                                scope = scope,
                                usernameBringIntoView = fieldBringIntoViewUsername,
                                keyboardController = keyboardController,
                                realnameBringIntoView = fieldBringIntoViewRealname,
                                usernameFieldCoords = usernameFieldCoordsState,
                                imeHost = formImeHost,
                                usernameFocusRequester = focusRequesterUsername,
                                realnameFieldCoords = realnameFieldCoordsState,
                                realnameFocusRequester = focusRequesterRealname,
                            )
                        }
                    },
                    onPositioned = { formImeHost.submitBarCoords = it },
                )
            }
        },
    ) { pv ->
        if (state.loading) {
            Box(Modifier.fillMaxSize().padding(pv).background(Color.White), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ProfileThemeGreen)
            }
        } else {
            // onGloballyPositioned sits before verticalScroll, so the host gets the fixed viewport
            // bounds and not the scrolled content.
            Column(
                modifier = Modifier.fillMaxSize().background(Color.White).padding(pv)
                    .onGloballyPositioned { formImeHost.viewportCoords = it }
                    .verticalScroll(formScroll)
                    .padding(horizontal = 12.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier, contentAlignment = Alignment.Center) {
                        // A freshly cropped local image wins; the remote one is keyed by version so a new upload is reloaded.
                        val avatarPainter = remember(state.avatar, avatarUri, avatarVersion) {
                            // For example, URL X at version 0 caches under profile_avatar_X_0.
                            // After a successful upload it becomes profile_avatar_X_1, which
                            // forces a fresh load even if the server reuses X. A blank resolved
                            // URL falls back to the bundled default drawable.
                            avatarUri ?: resolveMediaUrl(state.avatar).takeIf { it.isNotBlank() }?.let { url -> ImageRequest.Builder(context).data(url).memoryCacheKey("profile_avatar_${url}_$avatarVersion").diskCacheKey("profile_avatar_${url}_$avatarVersion").build() } ?: R.drawable.user_default
                        }
                        AsyncImage(
                            model = avatarPainter,
                            contentDescription = null,
                            modifier = Modifier.size(75.dp).clip(CircleShape).background(Color(0xFFEEF2F7)).clickable { showAvatarPicker = true },
                            contentScale = ContentScale.Crop,
                        )
                        // The spinner is drawn on top of the avatar in the same centered Box, so
                        // the local cropped preview stays visible while the upload runs.
                        if (state.uploadingAvatar) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = ProfileThemeGreen)
                    }
                    Text("点击设置头像", modifier = Modifier.padding(top = 6.dp), color = Color(0xFF9AA3B2))
                }
                HorizontalDivider(color = Color(0xFFEEF1F5))

                ProfileFormRow(
                    label = "昵称",
                    modifier =
                        Modifier
                            .bringIntoViewRequester(fieldBringIntoViewUsername)
                            .onGloballyPositioned { usernameFieldCoords = it },
                ) {
                    // The view model returns a message only when the edit needs to be reported,
                    // and that message becomes a toast.
                    ProfileInlineInput(
                        value = state.username,
                        onValueChange = { text ->
                            model.updateUsername(text)?.let { AppToast.show(it) }
                        },
                        placeholder = "未填写",
                        focusRequester = focusRequesterUsername,
                        bringIntoViewRequester = fieldBringIntoViewUsername,
                        onFocus = { formImeHost.onFieldFocusedAlignTop(fieldCoordsProvider = { usernameFieldCoords }, requester = fieldBringIntoViewUsername) },
                        onFocusLost = { formImeHost.markBlurred() },
                    )
                }

                ProfileFormRow(
                    label = "真实姓名",
                    modifier =
                        Modifier
                            .bringIntoViewRequester(fieldBringIntoViewRealname)
                            .onGloballyPositioned { realnameFieldCoords = it },
                ) {
                    ProfileInlineInput(
                        value = state.realname,
                        onValueChange = { text ->
                            model.updateRealname(text)?.let { AppToast.show(it) }
                        },
                        placeholder = "未填写",
                        focusRequester = focusRequesterRealname,
                        bringIntoViewRequester = fieldBringIntoViewRealname,
                        onFocus = { formImeHost.onFieldFocusedAlignTop(fieldCoordsProvider = { realnameFieldCoords }, requester = fieldBringIntoViewRealname) },
                        onFocusLost = { formImeHost.markBlurred() },
                    )
                }

                // This zero-height spacer marks where the real form content ends, so the host can
                // measure it apart from the extra IME padding added just below.
                Spacer(Modifier.height(0.dp).onGloballyPositioned { formImeHost.formContentBottomCoords = it })
                // The padding grows with the keyboard, which leaves room for the last field to be
                // scrolled above it.
                Spacer(Modifier.height(formIme.bottomSpacer))
            }
        }
    }

    // The arguments are positional: a single image with the camera enabled. Picking closes the
    // sheet and sends only the first URI to cropping, and an empty result changes nothing.
    CustomMediaPickerSheet(
        showAvatarPicker,
        MediaPickerKind.Image,
        1,
        true,
        false,
        { showAvatarPicker = false },
        {
            showAvatarPicker = false
            it.firstOrNull()?.let { cropSourceUri = it }
        },
        ::launchTakeAvatarPhoto,
        {},
    )

    // Dismissing the verify dialog sets this flag. That hides the dialog at once through the
    // condition below and runs onBack from the effect, so the dialog can't reappear while the
    // screen closes.
    var showVerifyConfirmClosing by remember { mutableStateOf(false) }
    LaunchedEffect(showVerifyConfirmClosing) {
        if (showVerifyConfirmClosing) {
            onBack()
        }
    }

    val showVerifyConfirm = state.showVerifyConfirm
    if (showVerifyConfirm && !showVerifyConfirmClosing) {
        // Confirm only clears the model flag and stays on the screen. Cancel leaves the editor.
        AppConfirmDialog(
            title = "提示",
            message = "此操作会让“我的企业”与发布的供求信息暂时不显示，需管理员审核后才能正常显示",
            onConfirm = model::dismissVerifyConfirm,
            onDismiss = { showVerifyConfirmClosing = true },
            confirmText = "确定",
            cancelText = "取消",
            confirmColor = ProfileThemeGreen,
            messageTextAlign = TextAlign.Start,
        )
    }

    // While cropSourceUri is non-null the crop screen is composed over the form. Clearing it on
    // cancel or crop removes the crop screen.
    cropSourceUri?.let {
        AvatarCropScreen(
            sourceUri = it,
            onCancel = { cropSourceUri = null },
            onCropped = { cropped ->
                cropSourceUri = null
                avatarUri = cropped
                scope.launch {
                    // avatarUri is cleared whether the upload succeeds or fails. On success the
                    // version bump reloads the remote image; on failure the previous remote avatar
                    // shows again.
                    uploadProfileAvatar(model, context, cropped, avatarVersionState, avatarUriState)
                }
            },
        )
    }
}

/**
 * Matches the message text by substring. The username label is checked first, so a message naming
 * both fields points at the username field, and a message naming neither gives null.
 */
internal fun profileEditValidationTarget(message: String): ProfileEditFieldTarget? {
    return when {
        message.contains("昵称") -> ProfileEditFieldTarget.USERNAME
        message.contains("真实姓名") -> ProfileEditFieldTarget.REALNAME
        else -> null
    }
}

// Scrolls the rejected field into view, then focuses it and opens the keyboard.
internal fun locateProfileEditField(
    scope: CoroutineScope,
    usernameBringIntoView: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    realnameBringIntoView: BringIntoViewRequester,
    usernameCoords: () -> LayoutCoordinates?,
    host: FormImeScrollHost,
    usernameFocusRequester: FocusRequester,
    realnameCoords: () -> LayoutCoordinates?,
    realnameFocusRequester: FocusRequester,
    target: ProfileEditFieldTarget,
) {
    // Runs in its own coroutine, so the save click handler returns at once. The 120 ms wait lets
    // the current frame settle before the alignment scroll starts.
    scope.launch {
        delay(120)
        when (target) {
            ProfileEditFieldTarget.USERNAME -> {
                host.onFieldFocusedAlignTop(fieldCoordsProvider = usernameCoords, requester = usernameBringIntoView)
                // The extra 280 ms, about 400 ms in all, lets the scroll finish before focus is
                // requested. runCatching absorbs the exception requestFocus throws when the
                // requester is not attached to a composed field.
                delay(280)
                runCatching { usernameFocusRequester.requestFocus() }
            }

            ProfileEditFieldTarget.REALNAME -> {
                host.onFieldFocusedAlignTop(fieldCoordsProvider = realnameCoords, requester = realnameBringIntoView)
                delay(280)
                runCatching { realnameFocusRequester.requestFocus() }
            }
        }
        // A null controller means no keyboard is shown, though the field is still scrolled and
        // focused.
        keyboardController?.show()
    }
}
