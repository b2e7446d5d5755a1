/*
 * Navigation helpers for a Compose NavHost: small functions send the controller to detail, home,
 * order list, feedback, payee and protocol destinations, two builders make route arguments Long,
 * and orderRefundRoute renders the refund detail screen. That route reads orderNo and refundId
 * from its back stack entry, stops when neither is positive, and leaves through popBackSafely once
 * the refund is hidden or its keyword is blank. Every screen action becomes a navigate or pop on
 * the same controller.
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
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.ui.order.OrderRefundDetailScreen
import com.telrelia.app.ui.order.OrderRefundEvidenceNav
import com.telrelia.app.ui.order.orderKey

internal fun navToDetail(controller: NavHostController, id: Int) {
    controller.navigate(Routes.detail(id, "detail"))
}

internal fun navToHome(controller: NavHostController) {
    navigateRootTab(controller, "home")
}

// Go back to an order list already on the stack, or open a new one.
internal fun navToOrders(controller: NavHostController) {
    // With inclusive false, popBackStack returns false when no entry with this route pattern is on
    // the stack, and only then is a new list pushed.
    val popped = controller.popBackStack("mine/orders?tab={tab}", false)
    if (!popped) {
        controller.navigate(Routes.orderList())
    }
}

internal fun navToFeedback(controller: NavHostController) {
    controller.navigate("mine/feedback")
}

internal fun navToPayee(controller: NavHostController) {
    controller.navigate("mine/payee")
}

internal fun navToProtocol(controller: NavHostController, id: Int) {
    controller.navigate(Routes.protocol(id))
}

internal fun configureLongArg(builder: NavArgumentBuilder) {
    builder.type = NavType.LongType
}

internal fun configureLongArgWithDefault(builder: NavArgumentBuilder) {
    // Setting the type without a default makes the argument required.
    builder.type = NavType.LongType
    // A missing argument then reads as 0L, which orderRefundRoute treats as not set.
    builder.defaultValue = 0L
}

@Composable
internal fun AnimatedContentScope.orderRefundRoute(
    refundKeyword: State<String>,
    navController: NavHostController,
    onExtraAction: () -> Unit,
    refundVisible: MutableState<Boolean>,
    navBackStackEntry: NavBackStackEntry,
) {
    // Missing arguments become 0L; orderNo 0 with refundId 5 still renders, and only both
    // non-positive returns before any effect is registered.
    val orderNo = navBackStackEntry.arguments?.getLong("orderNo") ?: 0L
    val refundId = navBackStackEntry.arguments?.getLong("refundId") ?: 0L
    if (orderNo <= 0L && refundId <= 0L) return
    // Keyed on both state values, the effect reruns when either changes, so hiding the refund or
    // blanking the keyword pops this route.
    LaunchedEffect(refundVisible.value, refundKeyword.value) {
        if (!refundVisible.value || refundKeyword.value.isBlank()) {
            popBackSafely(navController)
        }
    }
    // This is the negation of the effect's pop condition, so the screen is composed only while the
    // effect leaves the route in place.
    if (refundVisible.value && refundKeyword.value.isNotBlank()) {
        OrderRefundDetailScreen(
            orderNo,
            refundId,
            { popBackSafely(navController) },
            { businessType -> navController.navigate(Routes.chat(businessType)) },
            { orderNoValue ->
                navController.navigate(Routes.complaintSubmit(1, orderNoValue.toString()))
            },
            { targetOrderNo, targetRefundId ->
                navController.navigate(Routes.orderRefund(targetOrderNo, targetRefundId))
            },
            { order: TradeOrderData ->
                OrderRefundEvidenceNav.put(order)
                // Prefer the loaded order's key, fall back to the route's order number.
                val actualOrderNo = order.orderKey().takeIf { it > 0L } ?: orderNo
                // With orderKey() 0 and a route orderNo of 0 the result is 0, so no evidence
                // screen opens, though the order was already stored in OrderRefundEvidenceNav.
                if (actualOrderNo > 0L) {
                    navController.navigate(Routes.orderRefundEvidence(actualOrderNo, order.refund_id))
                }
            },
            { targetOrderNo, targetRefundId, updatedAt ->
                navController.navigate(Routes.orderRefundReject(targetOrderNo, targetRefundId, updatedAt))
            },
            { targetOrderNo, targetRefundId ->
                navController.navigate(Routes.orderRefundRejectReturn(targetOrderNo, targetRefundId))
            },
            { companyId ->
                navController.navigate(Routes.company(companyId, source = "detail"))
            },
            { id -> navController.navigate(Routes.detail(id, "detail")) },
            onExtraAction,
            { navigateRootTab(navController, "home") },
            {
                // Same return-to-orders logic as navToOrders.
                val popped = navController.popBackStack("mine/orders?tab={tab}", false)
                if (!popped) navController.navigate(Routes.orderList())
            },
            { navController.navigate("mine/feedback") },
            { id -> navController.navigate(Routes.protocol(id)) },
        )
    }
}
