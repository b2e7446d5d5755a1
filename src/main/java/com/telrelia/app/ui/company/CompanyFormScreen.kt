/*
 * Renders the company profile form. While the state reports loading it shows only a centered
 * spinner; otherwise it shows a scrolling column with the avatar, the position, name, type and
 * address rows, the introduction media and text, the daily recycle volume and the purchase and
 * supply category rows. All state comes from the caller: the view model and the State holder
 * supply the displayed values, and caller-owned MutableState flags and row-top floats are handed
 * to click and positioning helpers. Each of the four upper rows pairs a BringIntoViewRequester
 * with an onGloballyPositioned callback that records its top, and passes both to its click handler
 * together with the FormImeScrollHost. The host also gets the viewport from the column and the
 * form bottom from a zero-height marker near the end.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.ui.location.LocationPickerResultKeys
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.data.api.ProfileOption
import com.telrelia.app.media.resolveCompanyCoverModel
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.FormImeScrollState
import com.telrelia.app.ui.components.PositiveNumericField
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.location.formatCompanyAddress
import com.telrelia.app.ui.location.hasLocationPermission
import com.telrelia.app.ui.location.rememberLocationPermissionRunner
import com.telrelia.app.ui.media.AvatarCropScreen
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.mine.ProfileFooterButton
import com.telrelia.app.ui.mine.ProfileFormRow
import com.telrelia.app.ui.mine.ProfileInlineInput
import com.telrelia.app.ui.mine.ProfileMultiCategoryPicker
import com.telrelia.app.ui.mine.ProfileOptionSheet
import com.telrelia.app.ui.mine.ProfileSectionTitle
import com.telrelia.app.ui.mine.ProfileThemeGreen
import com.telrelia.app.ui.mine.ProfileValueText
import com.telrelia.app.ui.publish.PublishMediaUploadGrid
import com.telrelia.app.ui.publish.PublishUploadImagePreview
import com.telrelia.app.ui.publish.PublishUploadVideoPreview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 企业资料表单的内容区：加载中显示进度条，否则显示可滚动的表单。 */
@Composable
internal fun CompanyFormContent(
    host: FormImeScrollHost,
    scrollState: ScrollState,
    uiStateHolder: State<CompanyFormUiState>,
    positionRequester: BringIntoViewRequester,
    nameRequester: BringIntoViewRequester,
    typeRequester: BringIntoViewRequester,
    addressRequester: BringIntoViewRequester,
    context: Context,
    requestLocationPermission: () -> Unit,
    openLocationPicker: () -> Unit,
    viewModel: CompanyFormViewModel,
    imeScroll: FormImeScrollState,
    coverSheetVisible: MutableState<Boolean>,
    positionRowTop: MutableState<LayoutCoordinates?>,
    pickerSheetVisible: MutableState<String?>,
    nameRowTop: MutableState<LayoutCoordinates?>,
    nameFocusRequester: FocusRequester,
    typeRowTop: MutableState<LayoutCoordinates?>,
    addressRowTop: MutableState<LayoutCoordinates?>,
    locationPending: MutableState<(() -> Unit)?>,
    previewImageIndex: MutableState<Int>,
    imagePreviewVisible: MutableState<Boolean>,
    videoPreviewVisible: MutableState<Boolean>,
    mediaUploadTarget: MutableState<String>,
    mediaPicker: MutableState<String>,
    categoryPickerKind: MutableState<CategoryKind?>,
    padding: PaddingValues,
) {
        // Delegated read of the holder, so this composable recomposes when the state changes. The
        // row helpers are given the holder itself rather than this snapshot.
        val uiState by uiStateHolder
        // While loading, only the spinner is composed.
        if (uiState.loading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = ProfileThemeGreen)
            }
            // The early return means no row is composed while loading. So no row reports its top
            // and no requester is attached until loading ends.
            return
        }

        // Modifier order matters here. onGloballyPositioned sits after the outer padding and
        // before verticalScroll, so the host gets the fixed, padded viewport rather than the full
        // scrolling content. The 12.dp horizontal padding comes after verticalScroll, so it
        // belongs to the content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(padding)
                .onGloballyPositioned { onViewportPositioned(host, it) }
                .verticalScroll(scrollState)
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // 头像
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The Box wraps the 75.dp avatar. Children using align therefore land on the
                // avatar itself: the remove badge on its top-right corner and the upload spinner
                // in its middle.
                Box(contentAlignment = Alignment.TopStart) {
                    // The model is built from the context and the raw coverUrl. The light
                    // background fills the clipped circle behind the image. Tapping the avatar
                    // hands the cover sheet flag to onCoverClick.
                    AsyncImage(
                        model = resolveCompanyCoverModel(context, uiState.coverUrl),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(75.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFEEF2F7))
                            .clickable { onCoverClick(coverSheetVisible) },
                    )
                    // A blank or whitespace-only coverUrl hides the remove badge, so an empty
                    // avatar offers only the tap action.
                    if (uiState.coverUrl.isNotBlank()) {
                        // Small red circle; tapping it passes the view model to onCoverRemove.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFF6068))
                                .clickable { onCoverRemove(viewModel) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("×", color = Color.White, fontSize = 14.sp)
                        }
                    }
                    // Shown over the avatar center only while uploadingCover is true.
                    if (uiState.uploadingCover) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(24.dp),
                            color = ProfileThemeGreen,
                        )
                    }
                }
                Text(
                    text = "点击设置企业头像",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(0xFF9AA3B2),
                )
            }

            // 所属职位
            ProfileFormRow(
                label = "职位",
                showArrow = true,
                modifier = Modifier
                    .bringIntoViewRequester(positionRequester)
                    .onGloballyPositioned { updateFieldCoords(positionRowTop, it) },
                onClick = {
                    onJobTitleClick(host, positionRequester, positionRowTop, uiStateHolder, pickerSheetVisible)
                },
            ) {
                // The value text reads from the holder, not from the uiState snapshot above.
                JobTitleValue(uiStateHolder)
            }

            // 企业名称
            ProfileFormRow(
                label = "企业名称",
                required = true,
                modifier = Modifier
                    .bringIntoViewRequester(nameRequester)
                    .onGloballyPositioned { updateFieldCoords(nameRowTop, it) },
            ) {
                // The name field gets the focus requester together with the same requester,
                // row-top state and host that this row's modifier uses. This row has no onClick,
                // so input goes through the field itself.
                CompanyNameField(
                    viewModel,
                    nameFocusRequester,
                    nameRequester,
                    host,
                    uiStateHolder,
                    nameRowTop,
                )
            }

            // 企业类型
            ProfileFormRow(
                label = "企业类型",
                required = true,
                showArrow = true,
                modifier = Modifier
                    .bringIntoViewRequester(typeRequester)
                    .onGloballyPositioned { updateFieldCoords(typeRowTop, it) },
                onClick = {
                    onCompanyTypeClick(host, typeRequester, typeRowTop, uiStateHolder, pickerSheetVisible)
                },
            ) {
                // Tapping the row passes the type requester, its recorded top, the host, the
                // holder and the shared pickerSheetVisible flag to onTypeRowClick. The position
                // row passes the same flag.
                CompanyTypeValue(uiStateHolder)
            }

            // 详细地址
            ProfileFormRow(
                label = "详细地址",
                required = true,
                showArrow = true,
                modifier = Modifier
                    .bringIntoViewRequester(addressRequester)
                    .onGloballyPositioned { updateFieldCoords(addressRowTop, it) },
                onClick = {
                    onAddressFieldClick(
                        host,
                        addressRequester,
                        addressRowTop,
                        context,
                        requestLocationPermission,
                        openLocationPicker,
                        uiStateHolder,
                        locationPending,
                    )
                },
            ) {
                // The address click handler also receives the context, both location callbacks and
                // the pending grant action, so picking and clearing a location both start from
                // this row.
                AddressValue(uiStateHolder)
            }

            // The heading covers both the media grid and the description box below it.
            ProfileSectionTitle(text = "企业介绍")
            // Both locals are only passed into the grid call.
            val publishAccent = ProfileThemeGreen
            val publishMediaRowModifier = Modifier.fillMaxWidth()
            // The arguments are positional, so their order must match PublishMediaUploadGrid's
            // parameter list. Image reordering goes straight to viewModel::moveImage. Video
            // reordering goes through onMediaMove with just the two indexes. 5 and 1 are passed
            // alongside the labels, and the image label advertises at most five pictures.
            PublishMediaUploadGrid(
                uiState.images,
                uiState.videos,
                uiState.images.size < 5,
                uiState.videos.isEmpty(),
                { index -> onImageRemove(viewModel, index) },
                viewModel::moveImage,
                { index -> onImagePreview(previewImageIndex, imagePreviewVisible, index) },
                { index -> onVideoRemove(viewModel, index) },
                { from, to -> onMediaMove(from, to) },
                { index -> onVideoPreview(videoPreviewVisible, index) },
                { onAddImage(uiStateHolder, mediaUploadTarget, mediaPicker) },
                { onAddVideo(mediaUploadTarget, mediaPicker) },
                publishMediaRowModifier,
                5,
                1,
                "+最多5张图片",
                "+视频",
                publishAccent,
            )
            Spacer(modifier = Modifier.height(12.dp))

            // A fixed 120.dp bordered box; the text field fills it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .border(1.dp, Color(0xFFECEFF3), RoundedCornerShape(4.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The field is controlled: it always shows uiState.desc. A keystroke only appears
                // once updateDesc changes the state and the screen recomposes.
                BasicTextField(
                    value = uiState.desc,
                    onValueChange = viewModel::updateDesc,
                    modifier = Modifier.fillMaxSize(),
                    textStyle = TextStyle(color = Color(0xFF2C3443), fontSize = 13.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Default),
                    cursorBrush = SolidColor(ProfileThemeGreen),
                    decorationBox = { inner ->
                        DescriptionBox(uiStateHolder, inner)
                    },
                )
            }

            // Counts UTF-16 chars of desc against 500. For example, 120 chars gives 380. A
            // 530-char text gives -30, which coerceAtLeast shows as 0.
            val remain = 500 - uiState.desc.length
            Text(
                text = "还可输入 ${remain.coerceAtLeast(0)} 字",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                color = Color(0xFF9AA1AD),
                fontSize = 11.sp,
                textAlign = TextAlign.End,
            )

            // Separates the introduction block from the rows below.
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFFF0F2F6),
            )

            // 日回收量
            ProfileFormRow(
                label = "日回收量",
            ) {
                // This row has no onClick. The value composable gets the view model and the
                // holder, so the daily recycle input is edited inside it.
                DailyAmountRow(viewModel, uiStateHolder)
            }

            // 求购类目
            ProfileFormRow(
                label = "求购类目",
                showArrow = true,
                onClick = { selectPurchaseCategory(viewModel, categoryPickerKind) },
            ) {
                // Tapping the row passes the view model and the shared categoryPickerKind state
                // to selectPurchaseCategory. The supply row uses the same state.
                ComposableSingletonsCompanyFormScreen.addLabelLambda()
            }
            // Shows the selected purchase ids as tags, with labels from uiState.categoryNames,
            // which both tag rows share. The callback is removePurchaseTag, so tapping a tag
            // removes that position.
            CategoryTagRow(
                ids = uiState.purchaseIds,
                names = uiState.categoryNames,
                onToggle = CompanyFormRemovePurchaseTagRef(viewModel),
            )

            // 供应类目
            ProfileFormRow(
                label = "供应类目",
                showArrow = true,
                onClick = { selectSupplyCategory(viewModel, categoryPickerKind) },
            ) {
                // Mirrors the purchase row, but routes through selectSupplyCategory.
                ComposableSingletonsCompanyFormScreen.addButtonLabelLambda()
            }
            // Same tag layout as above, but bound to supplyIds and removeSupplyTag, so the two
            // selections stay separate.
            CategoryTagRow(
                ids = uiState.supplyIds,
                names = uiState.categoryNames,
                onToggle = CompanyFormRemoveSupplyTagRef(viewModel),
            )

            // 零高度占位：把表单底部的位置报告给 host。
            Spacer(modifier = Modifier.height(0.dp).onFormContentBottomPositioned(host))
            // Adds bottom room sized by imeScroll.bottomSpacer, so the last rows can scroll above
            // the keyboard. It comes after the zero-height marker, so the form bottom reported to
            // the host does not include this space.
            Spacer(Modifier.height(imeScroll.bottomSpacer))
        }
}

/*
 * Event handlers and small composables for a company form screen. Clicks become writes to shared
 * MutableState slots (the active picker key, media picker and upload target, preview index and
 * flags) or calls on CompanyFormViewModel, and display values are read from the CompanyFormUiState
 * State. Picker field handlers first hand requestScrollField a lambda that reads that field's
 * stored LayoutCoordinates, which updateFieldCoords keeps current, and only then open a picker.
 * State is read through .value when a handler runs, so each handler sees the latest form state.
 */
/**
 * Runs on each placement of the viewport, so the shared scroll host always holds the viewport's
 * newest coordinates.
 */
private fun onViewportPositioned(scrollHostState: FormImeScrollHost, coordinates: LayoutCoordinates) {
    scrollHostState.viewportCoords = coordinates
}

// Stores the latest layout coordinates of a form field so it can be scrolled into view later.
private fun updateFieldCoords(fieldCoords: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    fieldCoords.value = coordinates
}

private fun onCoverClick(showCoverPicker: MutableState<Boolean>) {
    showCoverPicker.value = true
}

private fun onCoverRemove(model: CompanyFormViewModel) {
    model.removeCover()
}

private fun onJobTitleClick(
    scrollHostState: FormImeScrollHost,
    jobTitleScrollRequester: BringIntoViewRequester,
    jobTitleCoords: MutableState<LayoutCoordinates?>,
    state: State<CompanyFormUiState>,
    activePicker: MutableState<String?>,
) {
    // The scroll is requested before the options are checked, so the field comes into view even
    // when only a toast is shown. The lambda reads jobTitleCoords when it is called, not now.
    companyFormScreenRequestScrollField(scrollHostState, jobTitleScrollRequester) { jobTitleCoords.value }
    // activePicker holds a string key. With no options, a toast is shown and activePicker keeps
    // its previous value.
    if (state.value.jobTitleOptions.isEmpty()) AppToast.show("暂无职位选项") else activePicker.value = "job_title"
}

@Composable
private fun JobTitleValue(state: State<CompanyFormUiState>) {
    ProfileValueText(state.value.jobTitleLabel, placeholder = "未填写")
}

@Composable
private fun CompanyNameField(
    model: CompanyFormViewModel,
    companyNameFocusRequester: FocusRequester,
    companyNameScrollRequester: BringIntoViewRequester,
    scrollHostState: FormImeScrollHost,
    state: State<CompanyFormUiState>,
    companyNameCoords: MutableState<LayoutCoordinates?>,
) {
    ProfileInlineInput(
        value = state.value.companyName,
        onValueChange = remember(model) { CompanyFormUpdateCompanyNameRef(model) },
        placeholder = "未填写",
        focusRequester = companyNameFocusRequester,
        bringIntoViewRequester = companyNameScrollRequester,
        onFocus = remember(scrollHostState, companyNameScrollRequester) {
            { companyFormScreenRequestScrollField(scrollHostState, companyNameScrollRequester) { companyNameCoords.value } }
        },
        onFocusLost = remember(scrollHostState) {
            { scrollHostState.markBlurred() }
        },
    )
}

private fun onCompanyTypeClick(
    scrollHostState: FormImeScrollHost,
    companyTypeScrollRequester: BringIntoViewRequester,
    companyTypeCoords: MutableState<LayoutCoordinates?>,
    state: State<CompanyFormUiState>,
    activePicker: MutableState<String?>,
) {
    companyFormScreenRequestScrollField(scrollHostState, companyTypeScrollRequester) { companyTypeCoords.value }
    if (state.value.companyTypeOptions.isEmpty()) AppToast.show("暂无企业类型选项") else activePicker.value = "company_type"
}

@Composable
private fun CompanyTypeValue(state: State<CompanyFormUiState>) {
    ProfileValueText(state.value.companyTypeLabel, placeholder = "未填写")
}

private fun onAddressFieldClick(
    scrollHostState: FormImeScrollHost,
    addressScrollRequester: BringIntoViewRequester,
    addressCoords: MutableState<LayoutCoordinates?>,
    context: Context,
    requestPermission: () -> Unit,
    openPicker: () -> Unit,
    state: State<CompanyFormUiState>,
    pendingPermission: MutableState<(() -> Unit)?>,
) {
    // Scrolling runs first. The permission callback, picker opener and pendingPermission slot are
    // then passed unchanged to the shared address-click path.
    companyFormScreenRequestScrollField(scrollHostState, addressScrollRequester) { addressCoords.value }
    companyFormScreenOnAddressClick(
        context = context,
        onOpenMapLocationPicker = openPicker,
        requestLocationPermission = requestPermission,
        state = state,
        pendingLocationGrantAction = pendingPermission,
    )
}

@Composable
private fun AddressValue(state: State<CompanyFormUiState>) {
    ProfileValueText(
        state.value.let { formatCompanyAddress(it.address, listOf(it.province, it.city, it.district)) },
        placeholder = "未填写",
    )
}

private fun onImageRemove(model: CompanyFormViewModel, index: Int) {
    model.removeImage(index)
}

private fun onImagePreview(previewIndex: MutableState<Int>, showImagePreview: MutableState<Boolean>, index: Int) {
    // The index is written before the flag, so the preview opens at the image that was tapped.
    previewIndex.value = index
    showImagePreview.value = true
}

private fun onVideoPreview(showVideoPreview: MutableState<Boolean>, index: Int) {
    showVideoPreview.value = true
}

private fun onVideoRemove(model: CompanyFormViewModel, index: Int) {
    model.removeVideo()
}

// Moving media items is ignored.
private fun onMediaMove(from: Int, to: Int) {
}

private fun onAddImage(
    state: State<CompanyFormUiState>,
    uploadTarget: MutableState<String>,
    mediaPicker: MutableState<String>,
) {
    // This enforces a cap of five images. With 5 images a toast is shown and nothing changes; with
    // 4, both slots are set to "image".
    if (state.value.images.size >= 5) {
        AppToast.show("最多上传5张图片")
    } else {
        // Both slots receive the same key, so the image kind is recorded for the picker and for
        // the upload.
        uploadTarget.value = "image"
        mediaPicker.value = "image"
    }
}

private fun onAddVideo(uploadTarget: MutableState<String>, mediaPicker: MutableState<String>) {
    uploadTarget.value = "video"
    mediaPicker.value = "video"
}

/**
 * Selected category ids as removable tags, labelled from names; ids without a name are left out.
 * Tapping a tag passes its position in ids to onToggle.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoryTagRow(
    ids: List<Int>,
    names: Map<Int, String>,
    onToggle: (Int) -> Unit,
) {
    if (ids.isEmpty()) return
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ids.forEachIndexed { index, id ->
            val name = names[id] ?: return@forEachIndexed
            Text(
                text = "$name ×",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFF2F4F7))
                    .clickable { onToggle(index) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color(0xFF2E3440),
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun DescriptionBox(state: State<CompanyFormUiState>, content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The hint appears only when desc is empty or whitespace. content() is drawn after it and
        // so sits on top of it in the Box.
        if (state.value.desc.isBlank()) Text("请输入企业简介", color = Color(0xFF9AA3B2), fontSize = 13.sp)
        content()
    }
}

/*
 * Private building blocks for a company form screen that pass user input to a CompanyFormViewModel
 * and report any message it returns as a toast. Taps on the category selectors write the chosen
 * CategoryKind into caller-owned state and then call ensureCategories. Picks from a profile option
 * list are routed by a target key. The address field keeps its text in a caller-owned
 * MutableState. A layout modifier reports where the form content ends to a FormImeScrollHost.
 */
/**
 * Numeric field plus unit label; every edit goes through model.updateDailyAmount, and a non-null
 * return value is shown with AppToast rather than stored, so the field text always comes from
 * state.value.dailyAmount.
 */
@Composable
private fun DailyAmountRow(
    model: CompanyFormViewModel,
    state: State<CompanyFormUiState>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // On blur the current text is sent back through updateDailyAmount with true as the second
        // argument, so that call can return its own message, which is toasted the same way as edit
        // messages.
        PositiveNumericField(
            value = state.value.dailyAmount,
            placeholder = "请输入",
            onValueChange = { raw ->
                model.updateDailyAmount(raw)?.let { AppToast.show(it) }
            },
            onBlur = {
                model.updateDailyAmount(state.value.dailyAmount, true)
                    ?.let { AppToast.show(it) }
            },
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            fontSize = 13.sp,
            textColor = Color(0xFF2E3440),
            placeholderColor = Color(0xFF9AA3B2),
            cursorColor = ProfileThemeGreen,
            false,
        )
        // The field takes weight 1f, so this label keeps its natural width at the row's end and
        // the numeric text is right-aligned up against it.
        Text(
            text = "吨",
            color = Color(0xFF2E3440),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Writes the kind before calling ensureCategories, and calls it on every tap, even when Purchase
 * is already selected.
 */
private fun selectPurchaseCategory(
    model: CompanyFormViewModel,
    state: MutableState<CategoryKind?>,
) {
    state.value = CategoryKind.Purchase
    model.ensureCategories()
}

/**
 * Same as the purchase selector except for the kind written.
 */
private fun selectSupplyCategory(
    model: CompanyFormViewModel,
    state: MutableState<CategoryKind?>,
) {
    state.value = CategoryKind.Supply
    model.ensureCategories()
}

/**
 * Runs on every global layout pass, so the host always holds the latest coordinates of the form
 * content's bottom edge.
 */
private fun Modifier.onFormContentBottomPositioned(host: FormImeScrollHost): Modifier =
    onGloballyPositioned { coordinates ->
        host.formContentBottomCoords = coordinates
    }

/**
 * Writing null clears the held error message.
 */
private fun clearErrorMessage(state: MutableState<String?>) {
    state.value = null
}

private fun onProfileOptionPicked(
    target: String?,
    model: CompanyFormViewModel,
    opt: ProfileOption,
) {
    // Any target other than "job_title", including null, is handled as a company type pick,
    // passing the option's id and name.
    when (target) {
        "job_title" -> model.pickJobTitle(opt.id, opt.name)
        else -> model.pickCompanyType(opt.id, opt.name)
    }
}

/**
 * Address entry with a hint above it; focus can be moved here from outside through
 * addressFocusRequester.
 */
@Composable
private fun AddressField(
    addressFocusRequester: FocusRequester,
    state: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "未开启定位权限，请手动填写企业地址",
            modifier = Modifier.padding(bottom = 10.dp),
            color = Color(0xFF9AA3B2),
            fontSize = 13.sp,
        )
        OutlinedTextField(
            value = state.value,
            // Address input is capped at 120 characters
            onValueChange = { state.value = it.take(MANUAL_ADDRESS_MAX_LEN) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(addressFocusRequester),
            placeholder = { Text(text = "输入公司地址，用于回收员上门定位", color = Color(0xFFC2CAC5)) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            maxLines = 4,
            minLines = 2,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                cursorColor = ProfileThemeGreen,
                focusedBorderColor = ProfileThemeGreen,
            ),
        )
    }
}

/*
 * A Compose screen for adding or editing a company profile, built on a CompanyFormViewModel whose
 * state drives every field, sheet and dialog. The screen keeps local flags that decide which
 * picker, preview or dialog is showing, and sends user edits and picks back through the view
 * model's setters. Location runs through a permission runner: a pending action set before the
 * request decides what happens on grant, and a denial opens a manual address dialog. Saving
 * hides the keyboard, calls vm.save, and sends the result message either to a field error or to a
 * toast. Picked media URIs are copied to cache files before the view model receives them.
 */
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
internal fun companyFormValidationTarget(message: String): CompanyFormFieldTarget? =
    when {
        "企业名称" in message -> CompanyFormFieldTarget.COMPANY_NAME
        "企业类型" in message -> CompanyFormFieldTarget.COMPANY_TYPE
        "地址" in message -> CompanyFormFieldTarget.ADDRESS
        else -> null
    }

/**
 * forceAddMode and editId only build the view model factory here; forceAddMode also picks the top
 * bar title and the footer label, and a successful save in either mode calls onSaved.
 */
@Composable
fun CompanyFormScreen(
    savedStateHandle: SavedStateHandle,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onPickLocation: (Double?, Double?) -> Unit,
    forceAddMode: Boolean = false,
    editId: Int = 0,
    vm: CompanyFormViewModel =
        viewModel(factory = CompanyFormViewModelFactory(forceAddMode, editId)),
) {
    // The State holder goes to the row helpers, which read it when they run, so lambdas
    // remembered below still see the latest state; state is the delegated read for this screen.
    val uiState = vm.state.collectAsState()
    val state by uiState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Key of the open option sheet; null means no sheet is shown.
    val openedOptionField = remember { mutableStateOf<String?>(null) }
    val showAvatarPicker = remember { mutableStateOf(false) }
    var avatarCropUri by remember { mutableStateOf<Uri?>(null) }
    // mediaPickerKind controls whether the media sheet shows ("" hides it) and its media type, and
    // it is cleared on dismiss; mediaPickerType keeps the chosen branch for the picked-files
    // handler.
    val mediaPickerKind = remember { mutableStateOf("") }
    val mediaPickerType = remember { mutableStateOf("image") }
    val categoryPickerKind = remember { mutableStateOf<CategoryKind?>(null) }
    val showImagePreview = remember { mutableStateOf(false) }
    val previewImageIndex = remember { mutableStateOf(0) }
    val showVideoPreview = remember { mutableStateOf(false) }
    val showManualAddressDialog = remember { mutableStateOf(false) }
    val manualAddressInput = remember { mutableStateOf("") }
    // Guards the entry-time permission prompt so it runs at most once per screen instance.
    var askedLocationOnEnter by remember { mutableStateOf(false) }
    // Action to run once the location permission is granted; null means nothing runs on grant.
    val pendingLocationGrantAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Closes the dialog at once, then drops focus and hides the keyboard after a short pause, so
    // focus and keyboard are cleared after the dialog goes away.
    val dismissManualAddressDialog: () -> Unit = remember(scope, focusManager, keyboardController) {
        {
            closeManualAddressDialog(scope, showManualAddressDialog, focusManager, keyboardController)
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
    // Reacts only to true values of location_picker_ready; consuming the pick lowers the flag, so
    // the same pick is not handled twice if this effect starts again.
    LaunchedEffect(savedStateHandle) {
        FilteredFlow(savedStateHandle.getStateFlow(LocationPickerResultKeys.READY, false))
            .collect(PickedLocationCollector<Boolean>(savedStateHandle, vm))
    }
    val openLocationMapSearch: () -> Unit = remember(onPickLocation) {
        {
            openLocationForCurrentCoords(onPickLocation, uiState)
        }
    }
    val openManualAddressInput: () -> Unit = remember {
        {
            openManualAddressFromForm(uiState, manualAddressInput, showManualAddressDialog)
        }
    }
    // Takes the pending action and clears it before running it, so a later grant cannot repeat it;
    // with no pending action a grant does nothing further.
    val onLocationPermissionGranted = remember(openManualAddressInput) {
        {
            val action = pendingLocationGrantAction.value
            pendingLocationGrantAction.value = null
            if (action != null) action()
        }
    }
    // A denial drops the pending action and opens the manual address dialog.
    val onLocationPermissionDenied = remember(openManualAddressInput) {
        {
            pendingLocationGrantAction.value = null
            openManualAddressInput()
        }
    }
    val requestLocationPermission = rememberLocationPermissionRunner(
        onGranted = onLocationPermissionGranted,
        onDenied = onLocationPermissionDenied,
    )
    // Runs once loading has finished; with no pending action set, denying here opens the manual
    // address dialog.
    LaunchedEffect(state.loading) {
        if (!state.loading && !askedLocationOnEnter) {
            askedLocationOnEnter = true
            if (!hasLocationPermission(context)) {
                pendingLocationGrantAction.value = null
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
    val jobTitleRequester = remember { BringIntoViewRequester() }
    val companyNameFocusRequester = remember { FocusRequester() }
    // Latest layout of each row, so a field can be scrolled into view by its coordinates.
    val jobTitleCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val companyNameCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val companyTypeCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val addressCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    Scaffold(
        containerColor = Color.White,
        topBar = {
            CompanyFormTopBar(forceAddMode, onBack)
        },
        bottomBar = {
            // Add mode submits the new company; edit mode saves it.
            companyFormScreenFooter(
                forceAddMode, scope, vm, onSaved, imeScrollState.host, companyNameRequester,
                keyboardController, companyTypeRequester, uiState, addressRequester, context,
                openLocationMapSearch, requestLocationPermission, companyNameCoords,
                companyNameFocusRequester, companyTypeCoords, openedOptionField, addressCoords,
                pendingLocationGrantAction,
            )
        },
    ) { paddingValues ->
        CompanyFormContent(
            host = imeScrollState.host,
            scrollState = scrollState,
            uiStateHolder = uiState,
            positionRequester = jobTitleRequester,
            nameRequester = companyNameRequester,
            typeRequester = companyTypeRequester,
            addressRequester = addressRequester,
            context = context,
            requestLocationPermission = requestLocationPermission,
            openLocationPicker = openLocationMapSearch,
            viewModel = vm,
            imeScroll = imeScrollState,
            coverSheetVisible = showAvatarPicker,
            positionRowTop = jobTitleCoords,
            pickerSheetVisible = openedOptionField,
            nameRowTop = companyNameCoords,
            nameFocusRequester = companyNameFocusRequester,
            typeRowTop = companyTypeCoords,
            addressRowTop = addressCoords,
            locationPending = pendingLocationGrantAction,
            previewImageIndex = previewImageIndex,
            imagePreviewVisible = showImagePreview,
            videoPreviewVisible = showVideoPreview,
            mediaUploadTarget = mediaPickerType,
            mediaPicker = mediaPickerKind,
            categoryPickerKind = categoryPickerKind,
            padding = paddingValues,
        )
    }
    // A local copy gives a stable value to the branches and lambdas below.
    val h = openedOptionField.value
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
            onDismiss = { openedOptionField.value = null },
            onPick = { option ->
                onProfileOptionPicked(h, vm, option)
            },
        )
    }
    // The focus requester and effect live inside this branch, so each opening gets fresh ones and
    // asks for focus 80 ms after the dialog appears, then shows the keyboard.
    if (showManualAddressDialog.value) {
        val addressFocusRequester = remember { FocusRequester() }
        LaunchedEffect(Unit) {
            delay(80)
            addressFocusRequester.requestFocus()
            keyboardController?.show()
        }
        AlertDialog(
            onDismissRequest = dismissManualAddressDialog,
            title = ComposableSingletonsCompanyFormScreen.addressHintLambda,
            text = {
                AddressField(addressFocusRequester, manualAddressInput)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        manualAddressInput.value = manualAddressInput.value.trim()
                        vm.applyManualAddress(manualAddressInput.value)
                        dismissManualAddressDialog()
                    },
                    content = ComposableSingletonsCompanyFormScreen.confirmButtonLabelLambda,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = dismissManualAddressDialog,
                    content = ComposableSingletonsCompanyFormScreen.cancelButtonLabelLambda,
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
            onConfirm = { vm.dismissVerifyConfirm() },
            onDismiss = { closingVerifyConfirm = true },
            confirmText = "确定",
            cancelText = "取消",
            confirmColor = ProfileThemeGreen,
            messageTextAlign = TextAlign.Start,
        )
    }
    // The cropped image is uploaded as the cover off the click; the crop screen closes at once.
    avatarCropUri?.let { cropUri ->
        AvatarCropScreen(
            sourceUri = cropUri,
            onCancel = { avatarCropUri = null },
            onCropped = { uri ->
                scope.launch {
                    uploadCompanyCover(vm, context, uri)
                }
                avatarCropUri = null
            },
        )
    }
    // Single-image picker for the cover; an empty selection leaves avatarCropUri null, so no crop
    // screen opens.
    CustomMediaPickerSheet(
        visible = showAvatarPicker.value,
        kind = MediaPickerKind.Image,
        maxSelection = 1,
        false,
        false,
        onDismiss = { showAvatarPicker.value = false },
        onPicked = { uris ->
            showAvatarPicker.value = false
            avatarCropUri = uris.firstOrNull()
        },
    )
    // Image picks are limited to the slots left, at least one: with 3 images, 5 − 3 gives 2; video
    // picks are always one.
    CustomMediaPickerSheet(
        visible = mediaPickerKind.value.isNotEmpty(),
        kind = if (mediaPickerKind.value == "video") {
            MediaPickerKind.Video
        } else {
            MediaPickerKind.Image
        },
        maxSelection = if (mediaPickerKind.value == "image") {
            (ADD_COMPANY_MAX_IMAGES - state.images.size).coerceAtLeast(1)
        } else {
            1
        },
        false,
        false,
        onDismiss = { mediaPickerKind.value = "" },
        onPicked = { uris ->
            // Images are all added and uploaded; for video only the first URI is used.
            val target = mediaPickerType.value
            scope.launch {
                uploadCompanyMedia(target, vm, context, uris, showVideoPreview)
            }
            mediaPickerKind.value = ""
        },
    )
    // The picker starts from the current ids of the chosen kind; on confirm only that kind's
    // selection is replaced, and the other kind keeps its ids.
    categoryPickerKind.value?.let { kind ->
        ProfileMultiCategoryPicker(
            visible = true,
            loading = state.categoriesLoading,
            categories = state.categories,
            selectedIds = when (kind) {
                CategoryKind.Purchase -> state.purchaseIds.toSet()
                CategoryKind.Supply -> state.supplyIds.toSet()
            },
            categoryNames = state.categoryNames,
            maxCount = ADD_COMPANY_MAX_CATEGORIES,
            subtitle = ADD_COMPANY_CATEGORY_HINT,
            true,
            onCancel = { categoryPickerKind.value = null },
            onConfirm = { ids, names ->
                vm.setCategorySelection(kind, ids, names)
                categoryPickerKind.value = null
            },
        )
    }
    // Opens only if at least one image has something to show, starting at the tapped index.
    if (showImagePreview.value && state.images.any { it.displaySource() != null }) {
        PublishUploadImagePreview(
            images = state.images,
            startIndex = previewImageIndex.value,
            onClose = { showImagePreview.value = false },
            onDelete = vm::removeImage,
        )
    }
    // Opens only if some video has a non-blank URL, and always starts at the first video.
    if (showVideoPreview.value && state.videos.any { it.displayUrl().isNotBlank() }) {
        PublishUploadVideoPreview(
            videos = state.videos,
            startIndex = 0,
            onClose = { showVideoPreview.value = false },
            onDelete = { vm.removeVideo() },
        )
    }
}

/*
 * Backs a company add/edit form screen with small helpers: one-line getters and setters over
 * Compose state holders, callbacks for the address dialogs and the location permission flow, and a
 * routine that scrolls to a chosen field and then acts on it. Several helpers share
 * pendingLocationGrantAction, which holds the action to run once location permission is granted.
 * The address-click path stores the map picker there before asking for permission. Two
 * permission-result handlers then take that value and clear it: one runs it, the other asks for
 * permission again. Field locating scrolls first and waits before focusing, so the field is placed
 * before the keyboard or picker opens.
 */
/**
 * Each of these one-line helpers only reads or writes .value on the holder it is given, so the
 * snapshot read or write happens at the call site.
 */
private fun companyFormScreenLambda2(state: MutableState<String>): String = (state.value)

private fun companyFormScreenLambda5(state: MutableState<Boolean>): Boolean = (state.value)

private fun companyFormScreenLambda6(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda8(state: MutableState<Uri?>): Uri? = (state.value)

private fun companyFormScreenLambda11(state: MutableState<String?>): String? = (state.value)

private fun companyFormScreenLambda14(state: MutableState<String?>): String? = (state.value)

private fun companyFormScreenLambda17(state: MutableState<CategoryKind?>): CategoryKind? = (state.value)

private fun companyFormScreenLambda20(state: MutableState<Boolean>): Boolean = (state.value)

private fun companyFormScreenLambda21(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda23(state: MutableState<Int>): Int = (state.value)

private fun companyFormScreenLambda24(state: MutableState<Int>, int: Int) {
    state.value = int
}

private fun companyFormScreenLambda26(state: MutableState<Boolean>): Boolean = (state.value)

fun companyFormScreenLambda27(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda29(state: MutableState<Boolean>): Boolean = (state.value)

private fun setDialogShown(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda32(state: MutableState<String>): String = (state.value)

private fun companyFormScreenLambda35(state: MutableState<Boolean>): Boolean = (state.value)

private fun companyFormScreenLambda36(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun readPendingGrantAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = (state.value)

private fun setPendingGrantAction(state: MutableState<(() -> Unit)?>, action: (() -> Unit)?) {
    state.value = action
}

private fun readFormState(state: State<CompanyFormUiState>): CompanyFormUiState = (state.value)

private fun setOpenedOptionField(state: MutableState<String?>, key: String?) {
    state.value = key
}

private fun setAddressDetail(state: MutableState<String>, text: String) {
    state.value = text
}

fun closeManualAddressDialog(
  coroutineScope: CoroutineScope,
  showManualAddressDialog: MutableState<Boolean>,
  focusManager: FocusManager,
  keyboardController: SoftwareKeyboardController?,
) {
    // The dialog flag is set to false at once, and the follow-up dismissal work runs later in a
    // coroutine on the given scope.
    setDialogShown(showManualAddressDialog, false)
    coroutineScope.launch {
        dismissManualAddressDelay(focusManager, keyboardController)
    }
}

fun openLocationForCurrentCoords(
  onNavigateToCompanyLocation: (Double?, Double?) -> Unit,
  state: State<CompanyFormUiState>,
) {
    // Passes the latitude and longitude of the current UI state, read at the moment the callback
    // fires.
    onNavigateToCompanyLocation(readFormState(state).latitude,
    readFormState(state).longitude)
}

fun openManualAddressFromForm(
  state: State<CompanyFormUiState>,
  addressDetail: MutableState<String>,
  showManualAddressDialog: MutableState<Boolean>,
) {
    // Builds the detail text from the address plus province, city and district, capped at 120
    // characters; a 150-character formatted result keeps only its first 120.
    setAddressDetail(addressDetail,
        formatCompanyAddress(readFormState(state).address, listOf(
        readFormState(state).province, readFormState(state).city,
        readFormState(state).district
        )).take(MANUAL_ADDRESS_MAX_LEN)
    )
    // Opens the confirmation only after the detail text has been filled in, so it shows the new
    // value.
    setDialogShown(showManualAddressDialog, true)
}

fun companyFormScreenLambda49Lambda48(
  requestLocationPermission: () -> Unit,
  pendingLocationGrantAction: MutableState<(() -> Unit)?>,
) {
    // Checks for a pending action before clearing it, because the check decides whether permission
    // is requested again.
    val hadPending = (readPendingGrantAction(pendingLocationGrantAction)) != null
    // Hands null to setPendingGrantAction whether or not an action was pending.
    setPendingGrantAction(pendingLocationGrantAction, null)
    // With nothing pending, no new permission request is made.
    if (hadPending) {
        requestLocationPermission()
    }
}

fun companyFormScreenLambda51Lambda50(pendingLocationGrantAction: MutableState<(() -> Unit)?>) {
    // Takes the action first, then clears, then invokes, so an action that stores a new pending
    // action is not wiped afterwards; a null action does nothing.
    val action = (readPendingGrantAction(pendingLocationGrantAction))
    setPendingGrantAction(pendingLocationGrantAction, null)
    action?.invoke()
}

private fun companyFormScreenOnAddressClick(
  context: Context,
  onOpenMapLocationPicker: () -> Unit,
  requestLocationPermission: () -> Unit,
  state: State<CompanyFormUiState>,
  pendingLocationGrantAction: MutableState<(() -> Unit)?>,
) {
    // While the form is still loading, this shows a toast and returns without opening the picker
    // or asking for permission.
    if (readFormState(state).loading) {
        AppToast.show("资料加载中，请稍候")
        return
    }
    // With permission already granted, the picker opens right away and pendingLocationGrantAction
    // is left unchanged.
    if (hasLocationPermission(context)) {
        onOpenMapLocationPicker()
    } else {
        // The picker is stored as the pending action before the request, so a grant result can
        // find and run it.
        setPendingGrantAction(pendingLocationGrantAction, onOpenMapLocationPicker)
        requestLocationPermission()
    }
}

private fun companyFormScreenLambda59(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun readCompanyNameCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun readCompanyTypeCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun readAddressCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun companyFormScreenRequestScrollField(
  imeHost: FormImeScrollHost,
  bringIntoViewRequester: BringIntoViewRequester,
  layoutCoordinates: () -> LayoutCoordinates?,
) {
    // Coordinates are passed as a lambda, so the host reads the field's latest layout when it
    // scrolls, not the layout at call time; a null result means the field has not been laid out
    // yet.
    imeHost.onFieldFocusedAlignTop(fieldCoordsProvider = layoutCoordinates,
        requester = bringIntoViewRequester,
    )
}

// Scrolls the target field into view, then focuses it, opens its options or starts the address flow.
internal fun companyFormScreenLocateCompanyFormField(
  coroutineScope: CoroutineScope,
  companyNameBringIntoView: BringIntoViewRequester,
  keyboardController: SoftwareKeyboardController?,
  companyTypeBringIntoView: BringIntoViewRequester,
  addressBringIntoView: BringIntoViewRequester,
  companyNameFieldCoords: MutableState<LayoutCoordinates?>,
  imeHost: FormImeScrollHost,
  companyNameFocusRequester: FocusRequester,
  companyTypeFieldCoords: MutableState<LayoutCoordinates?>,
  state: State<CompanyFormUiState>,
  openedOptionField: MutableState<String?>,
  addressFieldCoords: MutableState<LayoutCoordinates?>,
  context: Context,
  onOpenMapLocationPicker: () -> Unit,
  requestLocationPermission: () -> Unit,
  pendingLocationGrantAction: MutableState<(() -> Unit)?>,
  target: CompanyFormFieldTarget,
) {
    // Timing: the scroll request starts 120 ms after the call, and the follow-up action runs 280
    // ms after that, 400 ms in all.
    coroutineScope.launch {
        delay(120)
        when (target) {
            CompanyFormFieldTarget.COMPANY_NAME -> companyFormScreenRequestScrollField(imeHost = imeHost,
                bringIntoViewRequester = companyNameBringIntoView,
                layoutCoordinates = { readCompanyNameCoords(companyNameFieldCoords) }
                )
            CompanyFormFieldTarget.COMPANY_TYPE -> companyFormScreenRequestScrollField(imeHost = imeHost,
                bringIntoViewRequester = companyTypeBringIntoView,
                layoutCoordinates = { readCompanyTypeCoords(companyTypeFieldCoords) }
                )
            CompanyFormFieldTarget.ADDRESS -> companyFormScreenRequestScrollField(imeHost = imeHost,
                bringIntoViewRequester = addressBringIntoView,
                layoutCoordinates = { readAddressCoords(addressFieldCoords) }
                )
        }
        delay(280)
        when (target) {
            CompanyFormFieldTarget.COMPANY_NAME -> {
                // requestFocus can throw when the requester is not attached to a composed node;
                // runCatching drops that failure, and the keyboard is still asked to show.
                runCatching { companyNameFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            // The options are opened only when there are type options to show; with an empty list
            // nothing happens after the scroll.
            CompanyFormFieldTarget.COMPANY_TYPE -> if
                    (readFormState(state).companyTypeOptions.isNotEmpty()) {
                setOpenedOptionField(openedOptionField, "company_type")
            }
            // Uses the same path as tapping the address field, so the loading check and the
            // permission request also apply here.
            CompanyFormFieldTarget.ADDRESS -> companyFormScreenOnAddressClick(context = context,
                onOpenMapLocationPicker = onOpenMapLocationPicker,
                requestLocationPermission = requestLocationPermission,
                state = state, pendingLocationGrantAction = pendingLocationGrantAction,
                )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyFormTopBar(
  isAdd: Boolean,
  onBack: () -> Unit,
) {
    // The title depends on isAdd, and the navigation icon passes onBack to
    // companyFormScreenIconButton.
    TopAppBar(title = { Text(text = if (isAdd) "添加企业" else "编辑企业") }, navigationIcon = { companyFormScreenIconButton(onBack) })
}

/*
 * Builds two Compose pieces of the company form screen: an icon button slot and the bottom footer
 * holding the save or submit button. The footer reads the screen's UI state to decide whether to
 * show the button and whether to enable it. It remembers its click and placement callbacks across
 * recompositions. On click it launches a coroutine in the screen's scope that runs the save or
 * submit action with the screen's focus, scroll, keyboard and error state holders. The footer's
 * placement is reported to the shared FormImeScrollHost.
 */
/**
 * Icon button slot that forwards the click callback and the shared back-icon lambda to
 * IconButton.
 */
@Composable
private fun companyFormScreenIconButton(onClick: () -> Unit) {
    IconButton(onClick, content = ComposableSingletonsCompanyFormScreen.backIconLambda)
}

/**
 * Footer slot. Only the loading and saving flags of the state decide what is shown, while the
 * other arguments feed the remembered click action.
 */
@Composable
private fun companyFormScreenFooter(submit: Boolean, scope: CoroutineScope, model: CompanyFormViewModel, onSaved: () -> Unit, host: FormImeScrollHost, companyNameBringIntoView: BringIntoViewRequester, controller: SoftwareKeyboardController?, companyTypeBringIntoView: BringIntoViewRequester, state: State<CompanyFormUiState>, addressBringIntoView: BringIntoViewRequester, context: Context, openLocationPicker: () -> Unit, requestLocationPermission: () -> Unit, companyNameFieldCoords: MutableState<LayoutCoordinates?>, companyNameFocusRequester: FocusRequester, companyTypeFieldCoords: MutableState<LayoutCoordinates?>, optionKind: MutableState<String?>, addressFieldCoords: MutableState<LayoutCoordinates?>, pendingLocationGrantAction: MutableState<(() -> Unit)?>) {
    // The footer is hidden while the form is still loading.
    if (!readFormState(state).loading) {
        // Example: submit = true gives "提交"; submit = false gives "保存".
        val label = if (submit) "提交" else "保存"
        // The button is disabled for as long as the UI state reports saving.
        val enabled = !readFormState(state).saving
        // The click action is rebuilt only when one of these keys changes, and otherwise the
        // stored lambda is reused.
        val onClick = remember(scope, submit, model, onSaved, host, companyNameBringIntoView, controller, companyTypeBringIntoView, state, addressBringIntoView, context, openLocationPicker, requestLocationPermission) {
            {
                launchSubmit(scope, submit, model, onSaved, companyNameBringIntoView, controller, companyTypeBringIntoView, addressBringIntoView, companyNameFieldCoords, host, companyNameFocusRequester, companyTypeFieldCoords, state, optionKind, addressFieldCoords, context, openLocationPicker, requestLocationPermission, pendingLocationGrantAction)
            }
        }
        // The placement callback depends only on host, so it is rebuilt only when a different
        // host instance arrives.
        val onPlaced = remember(host) {
            { coords: LayoutCoordinates ->
                reportSubmitBarCoords(host, coords)
            }
        }
        ProfileFooterButton(label, enabled, onClick, onPositioned = onPlaced)
    }
}

/**
 * Hands the footer's layout coordinates to the host each time the footer is placed.
 */
private fun reportSubmitBarCoords(host: FormImeScrollHost, coordinates: LayoutCoordinates): Unit {
    host.submitBarCoords = coordinates
}

// Starts the save/submit coroutine in the given scope with the default context and start mode.
private fun launchSubmit(scope: CoroutineScope, submit: Boolean, model: CompanyFormViewModel, onSaved: () -> Unit, companyNameBringIntoView: BringIntoViewRequester, keyboard: SoftwareKeyboardController?, companyTypeBringIntoView: BringIntoViewRequester, addressBringIntoView: BringIntoViewRequester, companyNameFieldCoords: MutableState<LayoutCoordinates?>, imeHost: FormImeScrollHost, companyNameFocusRequester: FocusRequester, companyTypeFieldCoords: MutableState<LayoutCoordinates?>, ui: State<CompanyFormUiState>, optionKind: MutableState<String?>, addressFieldCoords: MutableState<LayoutCoordinates?>, context: Context, openLocationPicker: () -> Unit, requestLocationPermission: () -> Unit, pendingLocationGrantAction: MutableState<(() -> Unit)?>): Unit {
    // The save runs as a suspend block in the screen's scope. The returned Job is not kept, so the
    // launch is not cancelled or awaited here.
    scope.launch {
        saveCompanyForm(submit, model, onSaved, scope, companyNameBringIntoView, keyboard, companyTypeBringIntoView, addressBringIntoView, companyNameFieldCoords, imeHost, companyNameFocusRequester, companyTypeFieldCoords, ui, optionKind, addressFieldCoords, context, openLocationPicker, requestLocationPermission, pendingLocationGrantAction)
    }
}
