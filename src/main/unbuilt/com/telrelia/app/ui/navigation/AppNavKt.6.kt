/*
 * Registers the order-detail destination on a navigation graph and lets a page tell the page below
 * it that a payee was bound. The destination reads orderNo and refundId from its arguments and
 * shows nothing until payCompleted is true and role is non-blank. Whenever either of those
 * changes, it reruns resolveRoleAndRestore. Once both checks pass, it renders OrderDetailScreen
 * and turns that screen's callbacks into controller navigations. The caller owns payCompleted and
 * role, which are shared with this destination.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telrelia.app.ui.order.OrderDetailScreen
import com.telrelia.app.ui.order.OrderRefundEvidenceNav
import com.telrelia.app.ui.order.setPayeeBound

// 通知上一页：收款方已绑定
internal fun markPayeeBound(controller: NavHostController) {
    // On the root entry previousBackStackEntry is null, so the safe calls make this do nothing.
    controller.previousBackStackEntry?.savedStateHandle?.setPayeeBound()
}

// 订单详情页：orderNo 必填，refundId 可选（默认 0）
internal fun NavGraphBuilder.orderDetail(
    route: String,
    role: State<String>,
    controller: NavHostController,
    onExternalAction: () -> Unit,
    payCompleted: MutableState<Boolean>,
) {
    // The route must carry the orderNo and refundId argument names; when refundId is absent it
    // reads as 0.
    composable(
        route = route,
        arguments = listOf(
            navArgument("orderNo") { type = NavType.LongType },
            navArgument("refundId") { type = NavType.LongType; defaultValue = 0L },
        ),
    ) { entry ->
        val orderNo = entry.arguments?.getLong("orderNo") ?: 0L
        // The default of 0L already covers a missing refundId, so the elvis only applies when the
        // arguments bundle itself is null.
        val intendedRefundId = entry.arguments?.getLong("refundId") ?: 0L
        // A null bundle or an orderNo of 0 or below leaves the destination blank.
        if (orderNo <= 0L) return@composable
        // 保证正确的身份到位后再进入订单详情页
        val isCompleted = payCompleted.value
        val resolvedRole = role.value
        // Keying on both values restarts the effect on each change, for example when payCompleted
        // flips from false to true. The effect sits above the gate below, so it runs while the
        // screen is still hidden.
        LaunchedEffect(isCompleted, resolvedRole) {
            resolveRoleAndRestore(controller, payCompleted, role)
        }
        // A role of "" or "  " keeps the screen blank even after payment completes.
        if (!payCompleted.value || role.value.isBlank()) return@composable
        // A page pushed from here sees this entry as its previous one, so markPayeeBound writes
        // into this handle.
        val refreshHandle = entry.savedStateHandle
        // The refund-evidence callback must put the order into OrderRefundEvidenceNav before
        // navigating, so the next page finds it cached.
        OrderDetailScreen(
            orderNo = orderNo,
            initialRefundId = intendedRefundId,
            refreshHandle = refreshHandle,
            onNavigateBack = { controller.popBackSafely() },
            onNavigateToPay = { controller.navigate(Routes.orderPay(it)) },
            onNavigateToAddressPicker = { controller.navigate(Routes.addressList(pick = true)) },
            onNavigateToAddressEdit = { controller.navigate(Routes.addressEdit(it)) },
            onNavigateToChat = { controller.navigate(Routes.chat(it)) },
            onNavigateToComplaint = { controller.navigate(Routes.complaintSubmit(1, orderNo.toString())) },
            onNavigateToRefund = { refundId ->
                // 跳转退款申请页
                controller.navigate(Routes.orderRefund(orderNo, refundId))
            },
            onNavigateToRefundEvidence = { order ->
                OrderRefundEvidenceNav.put(order) // 缓存订单数据
                controller.navigate(Routes.orderRefundEvidence(orderNo, order.refund_id))
            },
            onNavigateToReject = { refundId, updatedAt ->
                controller.navigate(Routes.orderRefundReject(orderNo, refundId, updatedAt))
            },
            onNavigateToRejectReturn = { refundId ->
                controller.navigate(Routes.orderRefundRejectReturn(orderNo, refundId))
            },
            onNavigateToRefundDetail = { oNo, refundId ->
                controller.navigateRefundDetail(oNo, refundId)
            },
            onNavigateToCompany = { companyId ->
                controller.navigate(Routes.company(companyId, source = "detail"))
            },
            onNavigateToCompanyHomepage = { openCompanyHomepage(controller, it) },
            onExternalAction = onExternalAction,
            onExitCompanyHomepage = { exitCompanyHomepage(controller) },
            onLeaveCompanyPage = { leaveCompanyPage(controller) },
            onOpenCustomerService = { openCustomerService(controller) },
            onOpenOrderList = { openOrderList(controller) },
            onOpenCompanyTab = { openCompanyTab(controller, it) },
        )
    }
}
