/*
 * Builds the publish form screen body, which shows either a loading spinner or a scrolling column
 * with an editor panel and a meta panel. One snapshot of PublishFormUiState supplies every
 * displayed value. User edits go to PublishFormViewModel through remembered callbacks. Layout
 * coordinates of the column, title, meta box, company row and quantity field are written into
 * shared MutableState holders, and the scroll helpers later read them back together with
 * BringIntoViewRequesters. The IME-related FormImeScrollHost is passed to every handler that
 * scrolls or dismisses the keyboard.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.FormImeScrollState
import com.telrelia.app.ui.components.NumericToastGuard

// Content of the publish form: a loading indicator while loading, otherwise the
// scrollable editor panel and meta panel with their callbacks wired up.
@Composable
private fun PublishFormContent(
    host: FormImeScrollHost, scrollState: ScrollState, uiState: State<PublishFormUiState>, model: PublishFormViewModel,
    titleRequester: BringIntoViewRequester, titleFocus: FocusRequester, descRequester: BringIntoViewRequester,
    imageRequester: BringIntoViewRequester, metaRequester: BringIntoViewRequester, imeScrollState: FormImeScrollState,
    titleBoundsState: MutableState<Float>, regionFocusIndex: MutableIntState, regionFocusOpen: MutableState<Boolean>,
    categoryFocusIndex: MutableIntState, categoryFocusOpen: MutableState<Boolean>,
    regionPickerOpen: MutableState<Boolean>, categoryPickerOpen: MutableState<Boolean>,
    metaBoundsState: MutableState<Float>, regionRequester: BringIntoViewRequester,
    categoryRequester: BringIntoViewRequester, quantityRequester: BringIntoViewRequester,
    regionFocus: FocusRequester, categoryFocus: FocusRequester, quantityFocus: FocusRequester,
    context: Context,
    regionSheetState: MutableState<Boolean>, categorySheetState: MutableState<Boolean>, companySheetState: MutableState<Boolean>,
    companyBoundsState: MutableState<Float>, quantityBoundsState: MutableState<Float>,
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
            .onGloballyPositioned(remember(host) { { coords -> updateHostBounds(host, coords) } })
            .verticalScroll(scrollState)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each callback is wrapped in remember so the panel receives the same lambda instances
        // across recompositions. A keyed lambda is rebuilt only when its keys, such as model or
        // host, change. The two focus-change callbacks update an index holder and an open flag as
        // a pair through updateFocusIndex.
        PublishEditorPanel(
            title = ui.title,
            desc = ui.desc,
            images = ui.images,
            videos = ui.videos,
            uploadingImages = ui.uploadingImages,
            uploadingVideos = ui.uploadingVideos,
            onTitleChange = remember(model) { { model.setTitle(it) } },
            onDescChange = remember(model) { { model.setDesc(it) } },
            onTitleFocus = remember(host, titleRequester) {{
                // The focus handler receives the title's requester together with the bounds last
                // written by onTitleBounds. Both feed into how the host positions the title.
                titleFocusHandler(host, titleRequester, titleBoundsState)
            }},
            onDismissIme = remember(host) { { host.reset() } },
            onTitleBounds = remember { { coords -> recordTitleBounds(titleBoundsState, coords) } },
            titleRequester = titleRequester,
            titleFocus = titleFocus,
            descRequester = descRequester,
            imageRequester = imageRequester,
            onImagesChange = remember(model) { { model.setImages(it) } },
            onVideosChange = remember(model) { { first, second -> model.setVideos(first, second) } },
            onRegionFocusChange = remember { { index -> updateFocusIndex(regionFocusIndex, regionFocusOpen, index) } },
            onCategoryFocusChange = remember { { index -> updateFocusIndex(categoryFocusIndex, categoryFocusOpen, index) } },
            onRegionSelect = remember(model) { { model.selectRegion(it) } },
            onCategorySelect = remember(model) { { first, second -> model.selectCategory(first, second) } },
            onRegionPickerToggle = remember(uiState) { { toggleRegionPicker(uiState, regionPickerOpen, categoryPickerOpen) } },
            onCategoryPickerToggle = remember(uiState) { { toggleCategoryPicker(uiState, regionPickerOpen, categoryPickerOpen) } }
        )
        // Fixed gap that separates the editor panel from the meta panel.
        Spacer(Modifier.height(9.dp))
        // This box is the scroll target for metaRequester. Its position is stored in
        // metaBoundsState, which the category and quantity scroll helpers read as the reference
        // frame for their own field bounds.
        Box(
            modifier = Modifier
                .bringIntoViewRequester(metaRequester)
                .onGloballyPositioned(remember { { coords -> recordMetaBounds(metaBoundsState, coords) } }),
            contentAlignment = Alignment.TopStart
        ) {
            // Counts come straight from the list sizes. For example, three selected regions pass
            // regionCount = 3 next to regionLabel. A null selectedCompany becomes an empty company
            // name through orEmpty. The price, quantity and region handlers all receive the same
            // guard and context, and the price-min done action is routed to onCompanyClicked.
            PublishMetaPanel(
                regionLabel = ui.regionLabel,
                regionCount = ui.regions.size,
                categoryLabel = ui.categoryLabel,
                categoryCount = ui.categoryIds.size,
                quantity = ui.quantity,
                priceMin = ui.priceMin,
                priceMax = ui.priceMax,
                onRegionClick = remember { { openRegionSheet(regionSheetState) } },
                onCategoryClick = remember { { openCategorySheet(categorySheetState) } },
                companyName = ui.selectedCompany?.company_name.orEmpty(),
                companySelectable = ui.companySelectable,
                onCompanyClick = remember { { openCompanySheet(companySheetState) } },
                regionRequester = regionRequester,
                categoryRequester = categoryRequester,
                quantityRequester = quantityRequester,
                regionFocus = regionFocus,
                categoryFocus = categoryFocus,
                quantityFocus = quantityFocus,
                onCompanyBounds = remember { { coords -> recordCompanyBounds(companyBoundsState, coords) } },
                onQuantityBounds = remember(host) { { coords -> recordQuantityBounds(host, quantityBoundsState, coords) } },
                onPriceMinChange = remember(context, model) { { onPriceMinChanged(model, guard, context, it) } },
                onPriceMinDone = remember(context, model, uiState, host) { { onCompanyClicked(model, host, uiState, guard, context) } },
                onScrollCategory = remember(host, categoryRequester) { {
                    // Combines the category requester with two recorded bounds: the company row
                    // from onCompanyBounds and the meta box from the line-96 modifier. Both must
                    // have been laid out at least once before they hold meaningful values.
                    scrollToCategory(categoryRequester, companyBoundsState, host, metaBoundsState)
                }},
                onPriceMaxChange = remember(context, model) { { onPriceMaxChanged(model, guard, context, it) } },
                onPriceConfirm = remember(context, model, uiState, host) { { onPriceConfirm(model, host, uiState, guard, context) } },
                onQuantityChange = remember(context, model) { { onQuantityChanged(model, guard, context, it) } },
                onRegionConfirm = remember(context, model, uiState, host) { { onRegionConfirm(model, host, uiState, guard, context) } },
                onScrollQuantity = remember(host, quantityRequester) { {
                    // Works like the category scroll, but uses the quantity field's bounds, which
                    // onQuantityBounds records through the host.
                    scrollToQuantity(quantityRequester, quantityBoundsState, host, metaBoundsState)
                }}
            )
        }
        // Extends the scrollable content by imeScrollState.bottomSpacer. This lets the column
        // scroll further than the two panels alone would allow.
        Spacer(Modifier.height(imeScrollState.bottomSpacer))
    }
}

/**
 * A fully opaque ARGB colour used only for the loading spinner in this file.
 */
private val ThemeGreen = Color(0xFF42B983)
