/*
 * Event handlers and small composables for a company form screen. Clicks become writes to shared
 * MutableState slots (the active picker key, media picker and upload target, preview index and
 * flags) or calls on CompanyFormViewModel, and display values are read from the CompanyFormUiState
 * State. Picker field handlers first hand requestScrollField a lambda that reads that field's
 * stored LayoutCoordinates, which updateFieldCoords keeps current, and only then open a picker.
 * State is read through .value when a handler runs, so each handler sees the latest form state.
 */
package com.telrelia.app.ui.company

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.location.formatCompanyAddress
import com.telrelia.app.ui.mine.ProfileInlineInput
import com.telrelia.app.ui.mine.ProfileValueText

/**
 * Runs on each placement of the viewport, so the shared scroll host always holds the viewport's
 * newest coordinates.
 */
private fun onViewportPositioned(scrollHostState: FormImeScrollHost, coordinates: LayoutCoordinates) {
    scrollHostState.setViewportCoords(coordinates)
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
    activePicker: MutableState<String>,
) {
    // The scroll is requested before the options are checked, so the field comes into view even
    // when only a toast is shown. The lambda reads jobTitleCoords when it is called, not now.
    requestScrollField(scrollHostState, jobTitleScrollRequester) { jobTitleCoords.value }
    // activePicker holds a string key. With no options, a toast is shown and activePicker keeps
    // its previous value.
    if (state.value.jobTitleOptions.isEmpty()) AppToast.show("暂无职位选项") else activePicker.value = "job_title"
}

@Composable
private fun JobTitleValue(state: State<CompanyFormUiState>) {
    ProfileValueText(state.value.jobTitleLabel, emptyText = "未填写")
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
        onValueChange = remember(model) { model::setCompanyName },
        emptyText = "未填写",
        focusRequester = companyNameFocusRequester,
        bringIntoViewRequester = companyNameScrollRequester,
        onFocused = remember(scrollHostState, companyNameScrollRequester) {
            { requestScrollField(scrollHostState, companyNameScrollRequester) { companyNameCoords.value } }
        },
        onBlurred = remember(scrollHostState) {
            { scrollHostState.markBlurred() }
        },
    )
}

private fun onCompanyTypeClick(
    scrollHostState: FormImeScrollHost,
    companyTypeScrollRequester: BringIntoViewRequester,
    companyTypeCoords: MutableState<LayoutCoordinates?>,
    state: State<CompanyFormUiState>,
    activePicker: MutableState<String>,
) {
    requestScrollField(scrollHostState, companyTypeScrollRequester) { companyTypeCoords.value }
    if (state.value.companyTypeOptions.isEmpty()) AppToast.show("暂无企业类型选项") else activePicker.value = "company_type"
}

@Composable
private fun CompanyTypeValue(state: State<CompanyFormUiState>) {
    ProfileValueText(state.value.companyTypeLabel, emptyText = "未填写")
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
    // then passed unchanged to onAddressClick.
    requestScrollField(scrollHostState, addressScrollRequester) { addressCoords.value }
    onAddressClick(context, requestPermission, openPicker, state, pendingPermission)
}

@Composable
private fun AddressValue(state: State<CompanyFormUiState>) {
    ProfileValueText(
        state.value.let { formatCompanyAddress(it.address, listOf(it.province, it.city, it.district)) },
        emptyText = "未填写",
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

@Composable
private fun DescriptionBox(state: State<CompanyFormUiState>, content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The hint appears only when desc is empty or whitespace. content() is drawn after it and
        // so sits on top of it in the Box.
        if (state.value.desc.isBlank()) Text("请输入企业简介", color = Color(0xFF9AA3B2), fontSize = 13.sp)
        content()
    }
}
