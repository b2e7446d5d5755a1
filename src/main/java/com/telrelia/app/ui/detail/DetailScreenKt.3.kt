/*
 * Builds pieces of the item detail screen in Compose: a bottom action dock, and a body that shows
 * a spinner, an error text or a scrolling list of media and snapshot cards. Both composables take
 * `uiState` and read it through DetailScreen_lambda_24 each time a field is needed, so every
 * branch follows the latest state. Search callbacks forward a keyword with the route type of a
 * `SearchCategory`. The list uses fixed item keys so rows keep their identity when the state
 * changes.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.media.buildDetailMediaPreviewItems
import com.telrelia.app.ui.components.DetailBottomDock
import com.telrelia.app.ui.search.SearchCategory

/**
 * Opaque ARGB colour drawn behind the whole detail list.
 */
private val PageBg = Color(0xFFF5F6F8)

internal fun DetailScreen_lambda_142_lambda_86_lambda_85_lambda_80_lambda_79(state: MutableState<SearchCategory>, it: SearchCategory) {
    DetailScreen_lambda_51(state, it)
}

// Forwards a search using the route type of the chosen category.
internal fun DetailScreen_lambda_142_lambda_86_lambda_85_lambda_82_lambda_81(redirectTo: (String, String) -> Unit, keyword: String, category: SearchCategory) {
    redirectTo.invoke(keyword, category.routeType)
}

/**
 * Same forwarding as the function above, kept as a separate entry point for a second caller.
 */
internal fun DetailScreen_lambda_142_lambda_86_lambda_85_lambda_84_lambda_83(redirectTo: (String, String) -> Unit, keyword: String, category: SearchCategory) {
    redirectTo.invoke(keyword, category.routeType)
}

/**
 * Emits nothing unless `showDock` is true and a detail is loaded, so the dock never offers actions
 * before there is an item to act on.
 */
@Composable
internal fun DetailScreen_lambda_142_lambda_87(
    showDock: Boolean,
    isOrderMode: Boolean,
    onFavoriteClick: () -> Unit,
    onContactClick: () -> Unit,
    onPrimaryClick: () -> Unit,
    uiState: State<DetailUiState>,
    primaryLoading: MutableState<Boolean>,
    orderEnabled: State<Boolean>,
    wantEnabled: State<Boolean>
) {
    if (showDock && DetailScreen_lambda_24(uiState).detail != null) {
        val favorited = DetailScreen_lambda_24(uiState).favorited
        // DetailBottomDock takes its arguments by position, so this order must match its parameter
        // list.
        val favoriteLoading = DetailScreen_lambda_24(uiState).favoriteLoading
        // The primary action label and its enabled state follow the order mode.
        DetailBottomDock(
            favorited,
            onFavoriteClick,
            onContactClick,
            onPrimaryClick,
            DetailScreen_lambda_24(uiState).phoneLoading,
            favoriteLoading,
            DetailScreen_lambda_53(primaryLoading),
            if (isOrderMode) "生成订单" else "我想要",
            if (isOrderMode) DetailScreen_lambda_30(orderEnabled) else DetailScreen_lambda_29(wantEnabled)
        )
    }
}

/**
 * The branches are exclusive and checked in order: loading wins over error, and error wins over
 * content. If none applies, for example not loading with no error and no detail, nothing is drawn.
 */
@Composable
internal fun DetailScreen_lambda_142_lambda_124(listState: LazyListState, model: DetailViewModel, uiState: State<DetailUiState>, displayMode: Int, onCategory: (String) -> Unit, onPick: (String) -> Unit, extra: State<Boolean>, onRetry: () -> Unit, onOpenUser: (String) -> Unit, index: MutableIntState, category: MutableState<SearchCategory>, padding: PaddingValues) {
    if (DetailScreen_lambda_24(uiState).loading) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (DetailScreen_lambda_24(uiState).error != null) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // The elvis fallback is needed because `error` is read again here rather than
            // smart-cast; it only yields an empty string if this second read returns null.
            Text(DetailScreen_lambda_24(uiState).error ?: "")
        }
    } else if (DetailScreen_lambda_24(uiState).detail != null) {
        // The `!!` relies on the non-null check just above returning the same detail.
        val detail = DetailScreen_lambda_24(uiState).detail !!
        val state = listState
        // Keyed on `detail.video_urls`, so `model.videoUrls()` runs again only when that list
        // changes, not on every recomposition.
        val videoUrls = remember(detail.video_urls) {
            model.videoUrls()
        }
        // Preview items are rebuilt whenever the images, the resolved video URLs or the covers
        // change.
        val mediaItems = remember(
            detail.image_urls,
            videoUrls,
            detail.video_cover_urls
        ) {
            buildDetailMediaPreviewItems(videoUrls, detail.image_urls, detail.video_cover_urls)
        }
        // Background comes before padding in the chain, so the page colour also fills the padded
        // area.
        LazyColumn(modifier = Modifier.fillMaxSize().background(PageBg).padding(padding), state = state) {
            // Fixed keys let LazyColumn keep each row's scroll and remembered state across
            // updates.
            item(key = "detail-main") {
                DetailScreen_lambda_142_lambda_124_lambda_123_lambda_122_lambda_104(mediaItems, detail, model, index, category, this)
            }
            // The key includes `company_id`, so a different company gets a new row instead of
            // reusing the old one's state.
            DetailScreen_lambda_24(uiState).companySnapshot?.let { data ->
                item(key = "snapshot-" + data.company_id) {
                    DetailScreen_lambda_142_lambda_124_lambda_123_lambda_122_lambda_113_lambda_112(detail, data, displayMode, onCategory, onPick, uiState, extra, onRetry, model, this)
                }
            }
            // The user card is only added when the detail has no company attached.
            if (detail.company == null && DetailScreen_lambda_24(uiState).userSnapshot != null) {
                val snapshot = DetailScreen_lambda_24(uiState).userSnapshot !!
                item(key = "user-snapshot-" + snapshot.user_id) {
                    DetailScreen_lambda_142_lambda_124_lambda_123_lambda_122_lambda_121(snapshot, displayMode, onOpenUser, onPick, uiState, extra, onRetry, model, this)
                }
            }
            // Keeps 16dp of empty space after the last card.
            item(key = "bottom-spacer") {
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}
