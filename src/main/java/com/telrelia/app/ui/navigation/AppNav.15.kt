/*
 * Supplies composable bodies for several navigation destinations. Each one reads its route
 * arguments from the back stack entry and passes them to a screen, along with callbacks that drive
 * the shared NavHostController. Back actions pop the stack, and forward actions push routes built
 * by Routes. The location picker hands its result back through the previous entry's saved state
 * before it pops.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.telrelia.app.ui.company.UserProfileScreen
import com.telrelia.app.ui.location.LocationPickerScreen
import com.telrelia.app.ui.location.setPickedLocation
import com.telrelia.app.ui.quote.QuoteHistoryScreen
import com.telrelia.app.ui.web.ProtocolScreen
import com.telrelia.app.ui.web.WebViewScreen

@Composable
fun locationPickerDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The coordinates arrive as strings, so a missing or non-numeric value becomes null instead of
    // failing.
    val lat = entry.arguments?.getString("lat")?.toDoubleOrNull()
    val lng = entry.arguments?.getString("lng")?.toDoubleOrNull()
    LocationPickerScreen(
        initialLat = lat,
        initialLng = lng,
        onBack = { controller.popBackStack() },
        onLocationSelected = { loc ->
            // 把选中的位置交给上一页后返回
            controller.previousBackStackEntry?.savedStateHandle?.setPickedLocation(loc)
            controller.popBackStack()
        }
    )
}
/**
 * The title argument has an empty-string default, so a route can leave the title out.
 */
private val webViewUrlArguments = listOf(navArgument("url") { type = NavType.StringType })
private val webViewTitleArguments = listOf(navArgument("title") { type = NavType.StringType; defaultValue = "" })

@Composable
fun webViewDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    WebViewScreen(
        url = entry.arguments?.getString("url") ?: "",
        title = entry.arguments?.getString("title") ?: "",
        onBack = { controller.popBackStack() }
    )
}
private val protocolIdArguments = listOf(navArgument("id") { type = NavType.IntType })

@Composable
fun protocolDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The code only returns early when the whole arguments bundle is null, because Bundle.getInt
    // gives 0 for a missing key.
    val id = entry.arguments?.getInt("id") ?: return
    ProtocolScreen(agreementId = id, onBack = { controller.popBackStack() })
}
private val userIdArguments = listOf(navArgument("userId") { type = NavType.IntType })

@Composable
fun userProfileDestination(
    controller: NavHostController,
    onNavigate: (String) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // The uid is kept for the avatar check below, which compares a clicked user against the
    // profile being shown.
    val uid = entry.arguments?.getInt("userId") ?: return
    UserProfileScreen(
        userId = uid,
        onBack = { controller.popBackStack() },
        onProductClick = { id ->
            controller.navigate(Routes.detail(id, "home"))
        },
        onCompanyClick = { id ->
            controller.navigate(Routes.company(id, fromTab = "home")) {
                // 恢复目标页之前保存的状态
                restoreState = true
            }
        },
        onAvatarClick = { id ->
            // 点击自己头像不跳转
            if (id != uid) controller.navigate(Routes.userProfile(id))
        },
        onLoginClick = { onNavigate("home") }
    )
}
private val priceFuturesIdArguments = listOf(navArgument("priceFuturesId") { type = NavType.IntType })

@Composable
fun quoteHistoryDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Like the other integer routes, this draws nothing when the arguments bundle is null.
    val instrumentId = entry.arguments?.getInt("priceFuturesId") ?: return
    QuoteHistoryScreen(instrumentId = instrumentId, onBack = { controller.popBackStack() })
}
