/*
 * Wires the order list and order search destinations into a navigation graph and links them
 * through saved state. Both destinations draw content only while the search-active flag is true
 * and the shared keyword is non-blank, and both rerun searchStateEffect whenever either value
 * changes. The search screen hands a submitted query back by writing it, with a timestamp nonce,
 * into the previous back stack entry's savedStateHandle and then popping. The list destination
 * collects those two keys as state and passes them to OrderListScreen along with its navigation
 * callbacks.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telrelia.app.ui.order.OrderListScreen
import com.telrelia.app.ui.order.OrderSearchScreen

/**
 * Registers the order list destination; its tab argument is an Int defaulting to 0, and a missing
 * arguments bundle also falls back to 0.
 */
internal fun NavGraphBuilder.orderListLoginShell(
    route: String,
    keywordState: State<String>,
    activeState: MutableState<Boolean>,
    navController: NavHostController,
) {
    composable(
        route = route,
        arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 }),
    ) { backStackEntry ->
        val tab = backStackEntry.arguments?.getInt("tab") ?: 0
        // These keys must match the ones onSearchSubmitted writes. Until a search is submitted,
        // the defaults 0L and an empty string are what the screen receives.
        val searchNonce = backStackEntry.savedStateHandle.getStateFlow("order_search_nonce", 0L).collectAsState()
        val searchQuery = backStackEntry.savedStateHandle.getStateFlow("order_search_q", "").collectAsState()
        val isSearchActive = searchActive(activeState)
        val keyword = currentKeyword(keywordState)
        // Keyed on both snapshots so the effect restarts when either changes. searchStateEffect
        // receives the state holders themselves rather than these snapshot values.
        LaunchedEffect(isSearchActive, keyword) {
            searchStateEffect(navController, activeState, keywordState)
        }
        // When this check fails the destination renders nothing, though the effect above still
        // runs.
        if (searchActive(activeState) && currentKeyword(keywordState).isNotBlank()) {
            val nonce = orderSearchNonceValue(searchNonce)
            val searchStr = orderSearchQueryValue(searchQuery)
            val revealHandle = backStackEntry.savedStateHandle
            OrderListScreen(
                onBack = remember(navController) { { popBackSafely(navController) } },
                onOrderClick = remember(navController) { { id -> navController.navigate(Routes.orderDetail(id)) } },
                onViewRefund = remember(navController) { { orderNo, refundId -> navigateRefundDetail(navController, orderNo, refundId) } },
                onViewBilling = remember(navController) { { navController.navigate(Routes.billList()) } },
                onSearch = remember(navController) { { kw -> navController.navigate(Routes.orderSearch(kw)) } },
                searchNonce = nonce,
                searchKeyword = searchStr,
                onPayOrder = remember(navController) { { id -> navController.navigate(Routes.orderPay(id)) } },
                onRefundOrder = remember(navController) { { id -> navController.navigate(Routes.orderRefund(id)) } },
                onCompanyClick = remember(navController) { { id -> navController.navigate(Routes.company(id, fromTab = "mine")) } },
                onProfileClick = remember(navController) { { uid -> navController.navigate(Routes.userProfile(uid)) } },
                onChatClick = remember(navController) { { oId -> navController.navigate(Routes.chat(oId)) } },
                onSetupPayee = remember(navController) { { navController.navigate("mine/payee") } },
                initialTab = tab,
                savedStateHandle = revealHandle,
            )
        }
    }
}

/**
 * Registers the search destination, which mirrors the list destination's gating and effect.
 */
internal fun NavGraphBuilder.orderSearchLoginShell(
    route: String,
    keywordState: State<String>,
    activeState: MutableState<Boolean>,
    navController: NavHostController,
) {
    // q defaults to an empty string, and orEmpty covers a missing bundle, so initialQuery is never
    // null.
    composable(
        route = route,
        arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" }),
    ) { backStackEntry ->
        val initialQuery = backStackEntry.arguments?.getString("q").orEmpty()
        val isSearchActive = searchActive(activeState)
        val keyword = currentKeyword(keywordState)
        LaunchedEffect(isSearchActive, keyword) {
            searchStateEffect(navController, activeState, keywordState)
        }
        if (searchActive(activeState) && currentKeyword(keywordState).isNotBlank()) {
            OrderSearchScreen(
                onBack = remember(navController) { { popBackSafely(navController) } },
                onSearch = remember(navController) { { keyword: String -> onSearchSubmitted(navController, keyword) } },
                initialQuery = initialQuery,
            )
        }
    }
}

/**
 * Hands the submitted query and a fresh nonce back to the previous back stack entry,
 * then leaves the search screen.
 */
private fun onSearchSubmitted(navController: NavHostController, q: String) {
    // The writes must happen before popping, because after the pop the list entry is no longer the
    // previous entry. With no previous entry nothing is stored, but the pop still runs. A
    // millisecond timestamp changes on each submit, so resubmitting the same query still gives a
    // new nonce.
    navController.previousBackStackEntry?.savedStateHandle?.apply {
        set("order_search_q", q)
        set("order_search_nonce", System.currentTimeMillis())
    }
    popBackSafely(navController)
}
