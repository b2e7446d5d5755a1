/*
 * Builds the top bar of the detail screen and the click handlers that the detail screen hands to
 * its controls. The composable reads and writes a category `MutableState` owned by its caller. The
 * handlers share one pattern: a loading guard, then a session check that routes blank sessions to
 * `onLoginRequired`, then work launched through `DetailViewModel` or a caller's `CoroutineScope`.
 * Results come back as toasts, as state writes such as `wantLoading` or `dialTarget`, or through
 * caller callbacks.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppBackIcon
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.HomeSearchEntry
import com.telrelia.app.ui.components.ShareSheetPayload
import com.telrelia.app.ui.search.SearchCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val DetailPrimaryGreen = Color(0xFF11B658)
private val DetailTopBarHeight = 48.dp

/**
 * Renders nothing at all when `showBack` is false, so the caller gets no bar and no status-bar
 * padding. Otherwise a single row holds back, search, publish and share, and both typed searches
 * and picked suggestions go through `onHomeSearch`.
 */
@Composable
private fun DetailTopBarContent(
    showBack: Boolean,
    onBack: () -> Unit,
    onHomeSearch: (keyword: String, category: SearchCategory) -> Unit,
    onPublish: () -> Unit,
    onShare: () -> Unit,
    homeSearchCategory: MutableState<SearchCategory>,
) {
    if (!showBack) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minimum height equal to `DetailTopBarHeight` gives the back tap target the bar's
        // full height, even though the icon itself is smaller.
        Box(
            modifier = Modifier
                .clickable(onClick = onBack)
                .sizeIn(minWidth = 32.dp, minHeight = DetailTopBarHeight)
                .padding(start = 12.dp, end = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            AppBackIcon()
        }
        Spacer(Modifier.width(12.dp))
        // With `weight(1f)`, the search entry takes whatever width is left after the back box, the
        // spacer and the two trailing buttons. Picking a category writes into the caller's state,
        // so the choice outlives recomposition.
        HomeSearchEntry(
            selectedCategory = homeSearchCategory.value,
            onCategorySelected = { homeSearchCategory.value = it },
            onSearch = { keyword, category -> onHomeSearch(keyword, category) },
            modifier = Modifier
                .weight(1f)
                .padding(end = 4.dp),
            onSuggestionSelected = { keyword, category -> onHomeSearch(keyword, category) },
            accentColor = DetailPrimaryGreen,
            fillAvailableWidth = true,
        )
        DetailTopPublishButton(onPublish, Modifier.padding(end = 4.dp))
        DetailTopShareButton(onShare)
    }
}

// Empty callbacks.
private fun detailIgnoreTextAndIndex(text: String, index: Int) = Unit

private fun detailNoOpFirst() = Unit

private fun detailIgnoreIntFirst(value: Int) = Unit

private fun detailIgnoreIntSecond(value: Int) = Unit

private fun detailNoOpSecond() = Unit

private fun detailIgnoreLong(value: Long) = Unit

private fun detailIgnoreIntThird(value: Int) = Unit

/**
 * These wrappers only read or write `.value` or `.intValue`. A read inside composition still
 * subscribes the caller to changes, exactly as a direct access would.
 */
private fun detailDialTarget(state: MutableState<DialContactTarget>): DialContactTarget = state.value

private fun detailFlagOne(state: MutableState<Boolean>): Boolean = state.value

private fun detailSetFlagOne(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun detailIntValue(state: MutableIntState): Int = state.intValue

private fun detailFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun detailSetFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun detailTextValue(state: MutableState<String>): String = state.value

private fun detailCategoryValue(state: MutableState<SearchCategory>): SearchCategory = state.value

private fun detailFlagThree(state: MutableState<Boolean>): Boolean = state.value

private fun detailSetFlagThree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each call returns a new list state positioned at the first item. Nothing is remembered here, so
 * the caller must hold on to the instance to keep scroll position.
 */
private fun detailListState(): LazyListState = LazyListState()

/**
 * The flag is raised only for a non-null payload, and a null payload leaves the current value
 * untouched. Nothing here lowers the flag again.
 */
private fun detailShowShareSheet(payload: ShareSheetPayload?, state: MutableState<Boolean>) {
    if (payload != null) {
        detailSetFlagTwo(state, true)
    }
}

/**
 * Taps are ignored while a favorite request is loading. The tracked "favor" value is the state the
 * tap asks for, the negation of the current one: a currently favorited info logs false.
 */
private fun detailOnFavoriteClick(
    onLoginRequired: () -> Unit,
    infoId: Int,
    viewModel: DetailViewModel,
    uiState: State<DetailUiState>,
    session: State<String>,
) {
    if (detailUiStateOf(uiState).favoriteLoading) return
    if (detailText(session).isBlank()) {
        onLoginRequired()
    } else {
        BehaviorTracker.track(
            "favorite_click",
            mapOf(
                "source" to "detail",
                "content_type" to "info",
                "info_id" to infoId,
                "favor" to !detailUiStateOf(uiState).favorited,
            ),
        )
        viewModel.toggleFavoriteAsync(::detailOnFavoriteResult)
    }
}

/**
 * Success shows a toast whose wording depends on the new favorited value.
 */
private fun detailOnFavoriteResult(result: Result<Boolean>) {
    result.onSuccess { favorited ->
        AppToast.show(if (favorited) "收藏成功" else "取消收藏成功")
    }
    val error = result.exceptionOrNull()
    // A toggle that is already running reports "favorite busy" and gets no toast.
    if (error != null && error.message != "favorite busy") {
        // Every other failure is turned into toast text by `mapHttpFailureMessage`, which is also
        // given a fallback message.
        AppToast.show(mapHttpFailureMessage(error, "操作失败"))
    }
}

/**
 * `wantLoading` acts as a one-at-a-time lock for the want action. An `ownerId` of 0 stands in for
 * a missing detail or user. The own-info branch needs both ids positive and equal: user 5 viewing
 * owner 5 calls `onOwnInfo`, while user 5 viewing a missing owner goes on to `onWant`.
 */
private fun detailOnWantClick(
    onLoginRequired: () -> Unit,
    currentUserId: Int,
    onOwnInfo: (Int) -> Unit,
    infoId: Int,
    scope: CoroutineScope,
    wantLoading: MutableState<Boolean>,
    session: State<String>,
    uiState: State<DetailUiState>,
    onWant: (Int) -> Unit,
) {
    if (detailFlagThree(wantLoading)) return
    if (detailText(session).isBlank()) {
        onLoginRequired()
        return
    }
    val ownerId = detailUiStateOf(uiState).detail?.user?.user_id ?: 0
    // The viewer is the owner of this info.
    if (currentUserId > 0 && ownerId > 0 && currentUserId == ownerId) {
        onOwnInfo(infoId)
        return
    }
    // The flag is set before launching, so a second tap that arrives before the coroutine runs
    // already finds it true and returns.
    detailSetFlagThree(wantLoading, true)
    scope.launch {
        try {
            onWant(infoId)
        } finally {
            // Clearing the flag in `finally` resets it even when `onWant` throws or the coroutine
            // is cancelled, so the button never stays locked.
            detailSetFlagThree(wantLoading, false)
        }
    }
}

/**
 * This follows the same guard and login order as the favorite handler, but keys on `phoneLoading`
 * and leaves the real work to a launched coroutine.
 */
private fun detailOnContactClick(
    onLoginRequired: () -> Unit,
    scope: CoroutineScope,
    uiState: State<DetailUiState>,
    session: State<String>,
    viewModel: DetailViewModel,
    infoId: Int,
    dialTarget: MutableState<DialContactTarget?>,
) {
    if (detailUiStateOf(uiState).phoneLoading) return
    if (detailText(session).isBlank()) {
        onLoginRequired()
        return
    }
    scope.launch {
        // Whatever `loadDialTarget` returns, null included, replaces the previous target once the
        // call completes.
        dialTarget.value = viewModel.loadDialTarget(infoId)
    }
}
