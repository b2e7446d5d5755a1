/*
 * Builds the navigation destinations for an order's refund form, refund evidence and refund
 * rejection screens, plus helpers that declare their typed navigation arguments. Each route reads
 * its ids from the back stack entry and composes nothing when the order number is not positive.
 * Otherwise it launches a per-route effect keyed on the visible flag and the text value. The
 * screen is composed only while that flag is true and the text is non-blank. Back actions go
 * through popBackSafely on the shared controller, and submitting a refund replaces the form with
 * its detail screen.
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
import com.telrelia.app.data.cache.RefundDetailCache
import com.telrelia.app.ui.order.OrderRefundEvidenceScreen
import com.telrelia.app.ui.order.OrderRefundRejectScreen
import com.telrelia.app.ui.order.OrderRefundScreen

@Composable
private fun AnimatedContentScope.orderRefundRoute(
    textState: State<String>,
    controller: NavHostController,
    visibleState: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    val orderNo = entry.arguments?.getLong("orderNo") ?: 0L
    val refundId = entry.arguments?.getLong("refundId") ?: 0L
    // A missing orderNo reads as 0L, so the function returns here and composes nothing, not even
    // the effect below.
    if (orderNo <= 0L) return
    val visible = visibleState.value
    // Visibility and the text value are both keys, so the effect restarts whenever either changes;
    // the states themselves are passed so the effect sees current values.
    LaunchedEffect(visible, textState.value) { orderRefundEffect(controller, visibleState, textState) }
    // The screen is only shown once the state is visible and the text is non-blank.
    if (visibleState.value && !textState.value.isBlank()) OrderRefundScreen(
        orderNo = orderNo,
        refundId = refundId,
        onBack = { popBackSafely(controller) },
        onSubmit = { newRefundId ->
            if (newRefundId > 0L) RefundDetailCache.invalidate(newRefundId)
            // Replace the refund form with the detail screen on the back stack.
            controller.navigate(Routes.orderRefundDetail(orderNo, newRefundId)) {
                // Inclusive popUpTo removes the form entry, so Back from the detail skips the
                // form; launchSingleTop avoids stacking a second copy of the detail.
                popUpTo(Routes.orderRefund(orderNo, refundId)) { inclusive = true }
                launchSingleTop = true
            }
        },
        onOpenAgreement = { doc -> controller.navigate(Routes.protocol(doc)) },
    )
}

/**
 * No default is set, so the route must supply this value.
 */
private fun NavArgumentBuilder.longArgument() {
    type = NavType.LongType
}

/**
 * A missing value becomes 0L, which the routes pass on unchanged as refundId but reject as
 * orderNo.
 */
private fun NavArgumentBuilder.longArgumentWithDefault() {
    type = NavType.LongType
    defaultValue = 0L
}

@Composable
private fun AnimatedContentScope.orderEvidenceRoute(
    textState: State<String>,
    controller: NavHostController,
    visibleState: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    val orderNo = entry.arguments?.getLong("orderNo") ?: 0L
    val refundId = entry.arguments?.getLong("refundId") ?: 0L
    if (orderNo <= 0L) return
    val visible = visibleState.value
    LaunchedEffect(visible, textState.value) { orderEvidenceEffect(controller, visibleState, textState) }
    if (visibleState.value && !textState.value.isBlank()) OrderRefundEvidenceScreen(
        orderNo = orderNo,
        refundId = refundId,
        onBack = { popBackSafely(controller) },
        onClose = { popBackSafely(controller) },
    )
}

@Composable
private fun AnimatedContentScope.orderRejectRoute(
    textState: State<String>,
    controller: NavHostController,
    visibleState: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    val orderNo = entry.arguments?.getLong("orderNo") ?: 0L
    val refundId = entry.arguments?.getLong("refundId") ?: 0L
    // A missing updatedAt becomes an empty string, not null.
    val updatedAt = entry.arguments?.getString("updatedAt").orEmpty()
    if (orderNo <= 0L) return
    val visible = visibleState.value
    LaunchedEffect(visible, textState.value) { orderRejectEffect(controller, visibleState, textState) }
    if (visibleState.value && !textState.value.isBlank()) OrderRefundRejectScreen(
        orderNo = orderNo,
        refundId = refundId,
        updatedAt = updatedAt,
        onBack = { popBackSafely(controller) },
        onContactService = { popBackSafely(controller) },
    )
}

/**
 * An omitted string argument defaults to "".
 */
private fun NavArgumentBuilder.stringArgumentWithDefault() {
    type = NavType.StringType
    defaultValue = ""
}
