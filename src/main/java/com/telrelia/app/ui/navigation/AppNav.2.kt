/*
 * Wraps Compose state reads and writes in small helpers, and routes publish, root-tab and
 * customer-service actions through the NavHostController after logging each with BehaviorTracker.
 * Actions that need a signed-in user read the auth token, and a blank token sends the user to the
 * login route instead. The back-press handler keeps the last press time in a MutableLongState
 * owned by the caller, so the same state object must be passed on every press. The four transition
 * functions only forward the scope to the matching nav animation.
 */
package com.telrelia.app.ui.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.AppNotificationHelper
import com.telrelia.app.util.CustomerServiceHelper

// Small state helpers, navigation callbacks for the root tabs, the customer service and
// back-press handlers, and the NavHost transition factories.
private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun createLongState() = mutableLongStateOf(0L)

private fun readLong(state: MutableLongState) = state.longValue

private fun createStringState() = mutableStateOf("")

private fun readText(state: MutableState<String>) = state.value

private fun readValue(state: MutableState<String>) = state.value

private fun readCityCode(state: MutableState<Long?>) = state.value

/**
 * Does nothing when shouldEnsure is false, so callers can pass a condition instead of branching
 * themselves.
 */
private fun ensureNotificationChannel(context: Context, shouldEnsure: Boolean) {
    if (shouldEnsure) {
        AppNotificationHelper.ensureChannel(context)
    }
}

private suspend fun ensureLocationCityCode(state: MutableState<Long?>): Long? {
    // Null, zero and negative codes all yield null, so 5 returns 5 while 0 returns null.
    return readCityCode(state)?.takeIf { it > 0L }
}

private fun onPublishEntry(navController: NavHostController, authToken: State<String>, source: String) {
    // Tracking happens before the login check, so entries from signed-out users are still counted,
    // with logged_in false.
    BehaviorTracker.track(
        "publish_entry",
        mapOf("source" to source, "logged_in" to readToken(authToken).isNotBlank())
    )
    if (readToken(authToken).isBlank()) {
        navController.navigate(Routes.login())
    } else {
        navController.navigate("publish")
    }
}

private fun onLocationTab(navController: NavHostController) {
    BehaviorTracker.track("location")
    navigateRootTab(navController, "location_recommend")
}

private fun onMessagesTab(navController: NavHostController, authToken: State<String>) {
    BehaviorTracker.track("messages")
    // A blank token redirects to login instead of opening the messages tab.
    if (readToken(authToken).isBlank()) {
        navController.navigate(Routes.login())
    } else {
        navigateRootTab(navController, "mine/messages")
    }
}

private fun onMineTab(navController: NavHostController) {
    BehaviorTracker.track("mine")
    navigateRootTab(navController, "mine")
}

private fun onCustomerService(context: Context, navController: NavHostController) {
    BehaviorTracker.track("customer_service_click", mapOf("source" to "deep_link"))
    // If resolve throws, the click falls back to OpenWeChat instead of failing.
    val result = runCatching { CustomerServiceHelper.resolve() }
        .getOrDefault(CustomerServiceHelper.OpenResult.OpenWeChat)
    // The lambda is handed to apply for results that open a URL, and it pushes the in-app web
    // view; a null or blank returned tip shows no toast.
    val tip = CustomerServiceHelper.apply(context, result) { url ->
        navController.navigate(Routes.webView(url, "在线客服"))
    }
    if (!tip.isNullOrBlank()) {
        AppToast.show(tip)
    }
}

// A second back press within two seconds closes the activity.
private fun onBackPressed(context: Context, lastBackPressAt: MutableLongState) {
    val now = System.currentTimeMillis()
    // The state starts at 0, so the first press always only records the time. For example, presses
    // at 10000 and 11500 differ by 1500, which is under 2000, so the activity finishes. Presses at
    // 10000 and 12000 differ by exactly 2000, which fails the check, so the time is reset and the
    // hint shows again.
    if (now - readLong(lastBackPressAt) < 2000L) {
        // The pending hint is cleared first; finish runs only when the context is an Activity.
        AppToast.clear()
        (context as? Activity)?.finish()
    } else {
        writeLong(lastBackPressAt, now)
        // The hint lasts 2000 ms, the same length as the exit window.
        AppToast.show("再按一次退出知回收", 2000L)
    }
}

private fun navEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    navEnter(scope)

private fun navExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    navExit(scope)

private fun navPopEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    navPopEnter(scope)

private fun navPopExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    navPopExit(scope)
