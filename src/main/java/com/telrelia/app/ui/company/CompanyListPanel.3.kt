/*
 * Helpers for the company list screen's Compose UI: they toggle its region, sort and type menus,
 * turn menu picks into CompanyListViewModel calls, fetch the user's location and draw the
 * pull-to-refresh indicator. Each menu's open flag is a MutableState<Boolean> from newFlagState,
 * which starts false, and the paired get and set functions only read or write that value. Location
 * lookup runs as a coroutine in the caller's scope.
 */
package com.telrelia.app.ui.company

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telrelia.app.ui.home.HorizontalListSwipeGuard
import com.telrelia.app.ui.location.resolvePickerCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun noOpAction() {}

fun noOpIndexAction(i: Int) {}

fun isRegionMenuOpen(state: MutableState<Boolean>): Boolean = state.value

fun setRegionMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun isSortMenuOpen(state: MutableState<Boolean>): Boolean = state.value

fun setSortMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * The action runs only when the predicate returns true at call time; invokeIfPredicateSecond
 * behaves the same way.
 */
fun invokeIfPredicate(
    predicate: () -> Boolean,
    action: () -> Unit,
) {
    if (predicate()) action()
}

fun invokeIfPredicateSecond(
    predicate: () -> Boolean,
    action: () -> Unit,
) {
    if (predicate()) action()
}

fun isTypeMenuOpen(state: MutableState<Boolean>): Boolean = state.value

fun setTypeMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Because || short-circuits, guard1 is consulted only when guard does not block the drag distance
 * dx.
 */
fun shouldBlockSwipe(
    guard: HorizontalListSwipeGuard,
    guard1: HorizontalListSwipeGuard,
    dx: Float,
) = guard.shouldBlock(dx) || guard1.shouldBlock(dx)

// Index 0 is the "any type" entry; the options start at index 1.
fun selectTypeAt(
    model: CompanyListViewModel,
    state: State<CompanyListUiState>,
    index: Int,
) {
    // For example, index 0 passes null, and index 3 passes typeOptions[2].id. An index past the
    // end of the list also yields null through getOrNull.
    val key =
        if (index == 0) null else companyListUiState(state).typeOptions.getOrNull(index - 1)?.id
    model.selectType(key)
}

fun openRegionMenu(state: MutableState<Boolean>) {
    setRegionMenuOpen(state, true)
}

fun closeRegionMenu(state: MutableState<Boolean>) {
    setRegionMenuOpen(state, false)
}

fun selectRegionAndClose(
    model: CompanyListViewModel,
    state: MutableState<Boolean>,
    key: String,
) {
    // The menu flag is cleared before the model receives the chosen region.
    setRegionMenuOpen(state, false)
    model.selectRegion(key)
}

suspend fun refreshUserLocation(
    context: Context,
    model: CompanyListViewModel,
) {
    // The pair returned by resolvePickerCenter, with both optional arguments null, becomes the
    // stored user location.
    val (lat, lng) = resolvePickerCenter(context, null, null)
    model.updateUserLocation(lat, lng)
}

fun clearLocation(model: CompanyListViewModel) {
    model.clearUserLocation()
}

fun launchLocationRequest(
    scope: CoroutineScope,
    context: Context,
    model: CompanyListViewModel,
) {
    // This returns at once, and the model is updated later unless the scope is cancelled first.
    scope.launch { refreshUserLocation(context, model) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoxScope.PullToRefreshIndicator(
    state: PullToRefreshState,
    uiState: State<CompanyListUiState>,
) {
    // The spinner shows while uiState reports refreshing. It is pinned to the top centre of the
    // enclosing Box.
    PullToRefreshDefaults.Indicator(
        state = state,
        isRefreshing = companyListUiState(uiState).refreshing,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = Color.White,
        color = MaterialTheme.colorScheme.primary,
    )
}
