/*
 * These private handlers turn the publish form's UI events into view model calls and writes to
 * hoisted Compose state. They keep no state of their own: every state holder arrives as a
 * parameter. Media picking runs in two steps. An add click records the requested kind, and
 * onMediaPicked later reads that kind to route the returned URIs. Each numeric field is validated
 * by its view model update on every change, then validated again on blur with the stored value.
 * Each picker flag is set true on open and false on a pick or a dismiss.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.NumericToastGuard

/**
 * Hands the viewport's layout coordinates to the shared scroll host, which the focus handlers
 * below also receive.
 */
private fun onViewportCoordsChanged(host: FormImeScrollHost, coords: LayoutCoordinates) {
    host.setViewportCoords(coords)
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
    host.setFormContentBottomCoords(coords)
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
    // The coordinates are read inside a lambda, so requestScrollToField gets the value current
    // when it calls it, not the value at focus time.
    requestScrollToField(host, state1, requester) { readPriceMinCoords(state) }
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
    requestScrollToField(host, state1, requester) { readPriceMaxCoords(state) }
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
    ids: List<String>,
    names: Map<String, String>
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

private fun onRegionsPicked(model: PublishFormViewModel, state: MutableState<Boolean>, picked: List<String>) {
    model.pickRegions(picked)
    setRegionPickerOpen(state, false)
}

private fun onImagePickerDismiss(state: MutableState<Boolean>) {
    setImagePickerOpen(state, false)
}

private fun onVideoPickerDismiss(state: MutableState<Boolean>) {
    setVideoPickerOpen(state, false)
}
