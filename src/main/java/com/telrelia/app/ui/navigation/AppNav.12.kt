/*
 * Builds the bodies of three login-protected navigation routes, for order refund, complaint
 * submission and order payment, plus NavArgumentBuilder helpers that set argument types and
 * defaults. Each route reads its arguments from the back-stack entry. Once the session check is
 * done, it sends the user to login if the token is blank, and otherwise draws its screen. Leaving
 * the screen through back or completion always calls popBackSafely.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.telrelia.app.ui.complaint.ComplaintSubmitScreen
import com.telrelia.app.ui.order.OrderPayScreen
import com.telrelia.app.ui.order.OrderRefundRejectReturnScreen

@Composable
private fun AnimatedContentScope.orderRefundRoute(
    authToken: State<String>,
    navController: NavHostController,
    sessionReady: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    // A missing arguments bundle gives 0L, which the next guard rejects, so nothing is drawn and
    // no login redirect runs.
    val orderNo = entry.arguments?.getLong("orderNo") ?: 0L
    // A refund id of 0 (absent) is passed on as is; it is not checked like orderNo.
    val refundId = entry.arguments?.getLong("refundId") ?: 0L
    if (orderNo <= 0L) return
    // Keyed on both values so the check runs again when either changes, e.g. a token cleared after
    // the session became ready triggers the redirect.
    LaunchedEffect(sessionReady.value, authToken.value) {
        if (sessionReady.value && authToken.value.isBlank()) {
            navController.navigate(Destinations.LOGIN) {
                // popUpTo(0) pops entries off the back stack before login is opened, and
                // launchSingleTop avoids stacking duplicate login entries.
                popUpTo(0)
                launchSingleTop = true
            }
        }
    }
    // The screen is shown only once the session check is done and a token is present.
    if (sessionReady.value && authToken.value.isNotBlank()) {
        OrderRefundRejectReturnScreen(
            orderNo = orderNo,
            initialRefundId = refundId,
            onBack = { navController.popBackSafely() },
            onDone = { navController.popBackSafely() },
        )
    }
}

/**
 * Int argument defaulting to 1, matching the fallback used for the complaint type.
 */
private fun NavArgumentBuilder.intArgWithDefaultOne() {
    type = NavType.IntType
    defaultValue = 1
}

private fun NavArgumentBuilder.stringArg() {
    type = NavType.StringType
}

@Composable
private fun AnimatedContentScope.complaintRoute(
    authToken: State<String>,
    navController: NavHostController,
    sessionReady: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    // The ?: 1 fallback only applies when the bundle itself is null.
    val type = entry.arguments?.getInt("type") ?: 1
    // Unlike the order routes, there is no early return, so an empty id still reaches the screen.
    val targetId = entry.arguments?.getString("id").orEmpty()
    LaunchedEffect(sessionReady.value, authToken.value) {
        if (sessionReady.value && authToken.value.isBlank()) {
            navController.navigate(Destinations.LOGIN) {
                popUpTo(0)
                launchSingleTop = true
            }
        }
    }
    if (sessionReady.value && authToken.value.isNotBlank()) {
        com.telrelia.app.ui.complaint.ComplaintSubmitScreen(
            targetType = type,
            targetId = targetId,
            onBack = { navController.popBackSafely() },
            onDone = { navController.popBackSafely() },
        )
    }
}

private fun NavArgumentBuilder.longArg() {
    type = NavType.LongType
}

@Composable
private fun AnimatedContentScope.orderPayRoute(
    authToken: State<String>,
    navController: NavHostController,
    sessionReady: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    val orderNo = entry.arguments?.getLong("orderNo") ?: 0L
    // Same guard as the refund route: an order number of 0 or less draws nothing.
    if (orderNo <= 0L) return
    LaunchedEffect(sessionReady.value, authToken.value) {
        if (sessionReady.value && authToken.value.isBlank()) {
            navController.navigate(Destinations.LOGIN) {
                popUpTo(0)
                launchSingleTop = true
            }
        }
    }
    if (sessionReady.value && authToken.value.isNotBlank()) {
        OrderPayScreen(
            orderNo = orderNo,
            onBack = { navController.popBackSafely() },
            onPaid = {
                navController.popBackSafely()
            },
        )
    }
}

private fun NavArgumentBuilder.intArg() {
    type = NavType.IntType
}

/**
 * A default of 0L matches how the order routes treat zero as absent.
 */
private fun NavArgumentBuilder.longArgWithDefaultZero() {
    type = NavType.LongType
    defaultValue = 0L
}

private fun NavArgumentBuilder.intArgWithDefaultZero() {
    type = NavType.IntType
    defaultValue = 0
}
