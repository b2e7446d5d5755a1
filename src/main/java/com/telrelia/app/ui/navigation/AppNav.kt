/*
 * Extension helpers on NavHostController open the search and search-result screens, switch root
 * tabs, route app links and pop the back stack. Search entry points normalize the city filter,
 * derive a route type through SearchCategory, log a BehaviorTracker event and then navigate. App
 * links go through AppLinkRouter with one lambda per destination type, and refund links invalidate
 * RefundDetailCache before navigating. Back pops share the file-level timestamp lastNavBackAtMs
 * across every controller.
 */
package com.telrelia.app.ui.navigation

import android.content.Context
import androidx.navigation.NavHostController
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.cache.RefundDetailCache
import com.telrelia.app.ui.search.SearchCategory
import com.telrelia.app.util.AppLinkHandlers
import com.telrelia.app.util.AppLinkRouter

private const val ExitConfirmIntervalMs = 2000L
private const val NavBackDebounceMs = 400L

// Time of the last accepted back navigation, shared by all controllers.
private var lastNavBackAtMs = 0L

private val RootTabRoutes = setOf("home", "location_recommend", "mine/messages", "mine")

// Pops the back stack unless a pop happened within the debounce window or nothing is below.
private fun NavHostController.popBackSafely(): Boolean {
    val now = System.currentTimeMillis()
    // The window is measured from the last accepted pop: with a pop at 10,000 ms, a call at 10,300
    // ms gives 300 < 400 and is rejected.
    if (now - lastNavBackAtMs < NavBackDebounceMs) {
        return false
    }
    if (previousBackStackEntry == null) {
        return false
    }
    // The timestamp is set only when a pop is attempted, so rejected calls never extend the
    // window.
    lastNavBackAtMs = now
    return popBackStack()
}

fun NavHostController.openSearch(
    placeholder: String = "",
    type: Int = 0,
    source: String = "",
    cityCode: Long? = null,
    cityName: String? = null,
) {
    // Null, zero and negative codes all collapse to 0L, so -5 becomes 0.
    val normalizedCityCode = cityCode?.takeIf { it > 0L } ?: 0L
    val normalizedCityName = cityName.orEmpty().trim()
    // hasCityFilter receives null whenever the code normalized to 0.
    val routeType = SearchCategory.coerceRouteType(
        type,
        SearchCategory.hasCityFilter(normalizedCityCode.takeIf { it > 0L }),
    )
    BehaviorTracker.track(
        "search_entry",
        mapOf(
            "source" to source,
            "search_type" to routeType,
            "placeholder" to placeholder.trim(),
            "city_code" to normalizedCityCode,
            "city_name" to normalizedCityName,
        ),
    )
    // launchSingleTop stops a second copy of the route stacking on top when it is already at the
    // top of the back stack.
    navigate(Routes.search(placeholder, routeType, normalizedCityCode, normalizedCityName)) {
        launchSingleTop = true
        restoreState = true
    }
}

fun NavHostController.openSearchResult(
    keyword: String,
    type: Int = 0,
    source: String = "",
    cityCode: Long? = null,
    cityName: String? = null,
) {
    // A blank keyword returns before tracking, so no submit event is logged.
    if (keyword.isBlank()) {
        return
    }
    val normalizedCityCode = cityCode?.takeIf { it > 0L } ?: 0L
    val normalizedCityName = cityName.orEmpty().trim()
    val routeType = SearchCategory.coerceRouteType(
        type,
        SearchCategory.hasCityFilter(normalizedCityCode.takeIf { it > 0L }),
    )
    BehaviorTracker.track(
        "search_submit",
        mapOf(
            "source" to source,
            "keyword" to keyword.trim(),
            "search_type" to routeType,
            "city_code" to normalizedCityCode,
            "city_name" to normalizedCityName,
        ),
    )
    // The route gets the untrimmed keyword, while the tracked event gets the trimmed one.
    navigate(Routes.searchResult(keyword, routeType, normalizedCityCode, normalizedCityName)) {
        launchSingleTop = true
        restoreState = true
    }
}

// Switches to a root tab, saving the state of the tab being left.
private fun NavHostController.navigateRootTab(route: String) {
    // Reselecting the current tab is a no-op.
    if (currentDestination?.route == route) {
        return
    }
    navigate(route) {
        // Popping up to home keeps only one tab above it at a time, and saveState preserves the
        // state of the popped entries for restoreState to bring back.
        popUpTo("home") {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

private fun NavHostController.openAppLink(
    url: String,
    context: Context,
    webViewTitle: String = "",
    source: String = "deep_link",
    onOpenPublish: (() -> Unit)? = null,
    onOpenCustomerService: (() -> Unit)? = null,
) {
    // The handlers are passed by position, so their order must match the AppLinkHandlers
    // constructor.
    AppLinkRouter.open(
        url,
        AppLinkHandlers(
            { id -> navigate(Routes.detail(id, source)) },
            { id ->
                navigate(Routes.company(id, source = source)) {
                    // Of the link destinations, only the company route restores saved state.
                    restoreState = true
                }
            },
            { link, title -> navigate(Routes.webView(link, title.ifBlank { webViewTitle })) },
            { id -> navigate(Routes.feedbackDetail(id)) },
            { orderNo -> navigate(Routes.orderDetail(orderNo)) },
            { orderNo, refundId -> navigateRefundDetail(orderNo, refundId) },
            onOpenPublish,
            { id -> navigate(Routes.protocol(id)) },
            onOpenCustomerService,
        ),
        context,
        webViewTitle,
    )
}

// Drops any cached refund detail so the screen reloads fresh data.
private fun NavHostController.navigateRefundDetail(orderNo: Long, refundId: Long) {
    // A refundId of zero or less skips invalidation but still navigates.
    if (refundId > 0L) {
        RefundDetailCache.invalidate(refundId)
    }
    navigate(Routes.orderRefundDetail(orderNo, refundId))
}
