/*
 * Builds the app's navigation graph, starting at the splash route, and turns each screen's
 * callbacks into navController actions. Several screens share one signal: before leaving, they set
 * "mine_profile_refresh" to true in the saved state of the "mine" back-stack entry, so that page
 * can pick it up when it shows again. The work-order detail destination throttles back presses
 * with a timestamp kept across recompositions.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navArgument
import androidx.navigation.compose.rememberNavController
import com.telrelia.app.ui.debug.CrashLogScreen
import com.telrelia.app.ui.mine.ChangePhoneScreen
import com.telrelia.app.ui.mine.ProfileEditScreen
import com.telrelia.app.ui.mine.RegisterMethodScreen
import com.telrelia.app.ui.mine.SwitchAccountScreen

@Composable
fun AppNav() {
    // rememberNavController keeps the same controller across recompositions, so every callback
    // below acts on one back stack.
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = Routes.SPLASH
    ) {
        composable(
            route = Routes.PROFILE_EDIT
        ) { _ ->
            ProfileEditScreen(
                onNavigateBack = { navController.popBackStack() },
                onNavigateHome = {
                    // 通知"我的"页面刷新资料
                    try {
                        // getBackStackEntry throws when no "mine" entry is on the stack, so the
                        // catch lets the screen still close without the refresh flag.
                        navController.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true)
                    } catch (e: Throwable) { }
                    navController.popBackSafely()
                }
            )
        }
        // The refresh flag is set before popping, while the "mine" entry still holds a saved state
        // that can be written.
        composable(
            route = Routes.CHANGE_PHONE
        ) { backStackEntry ->
            ChangePhoneScreen(
                onNavigateBack = { navController.popBackStack() },
                onNavigateToComplete = {
                    // 通知"我的"页面刷新资料
                    try { navController.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true) } catch (e: Throwable) { }
                    navController.popBackStack()
                },
                true
            )
        }
        // 切换账号页面
        composable(
            route = Routes.SWITCH_ACCOUNT
        ) { backStackEntry ->
            SwitchAccountScreen(
                onNavigateBack = { navController.popBackStack() },
                onAddAccountLogin = {
                    navController.navigate(Routes.login("add_existing"))
                },
                onCreateAccount = {
                    navController.navigate("mine/register_method")
                },
                onAccountLogin = { account ->
                    // 以验证码方式登录所选账号
                    navController.navigate(Routes.login("sms", prefillPhone = account.userId))
                },
                onReturnHome = {
                    // 通知"我的"页面刷新，回到"我的"页面（弹出设置页及其上的页面）
                    try { navController.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true) } catch (e: Throwable) { }
                    navController.navigate("mine") {
                        // Removes "mine/settings" and everything above it, so the user does not
                        // land back in settings.
                        popUpTo("mine/settings") { inclusive = true }
                        // Reuses an existing "mine" entry on top instead of stacking a second
                        // copy, so the flag set above is read by that entry.
                        launchSingleTop = true
                    }
                }
            )
        }
        // 注册方式选择页面
        composable(
            route = Routes.REGISTER_METHOD
        ) { backStackEntry ->
            RegisterMethodScreen(
                onNavigateBack = { navController.popBackStack() },
                onRegisterPhone = {
                    navController.navigate(Routes.login("new_phone"))
                },
                onRegisterAccount = {
                    navController.navigate(Routes.login("create_new"))
                }
            )
        }
        // 崩溃日志查看页面
        composable(
            route = Routes.MINE_CRASH_LOGS
        ) { backStackEntry ->
            CrashLogScreen(
                onNavigateBack = { navController.popBackStack() }
            )
        }
        // 工单详情页
        composable(
            route = Routes.WORK_ORDER_DETAIL,
            arguments = listOf(
                navArgument("id") {
                    // Both arguments default to an empty string, so the route still opens when
                    // either one is left out of the link.
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("source") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            // 返回节流：冷却时间内忽略重复的返回操作
            val navNow = rememberCurrentTimeMillis().value
            // The single-slot array survives recomposition, and changing it does not trigger a
            // redraw, unlike a state object.
            val lastBackTimeHolder = remember { longArrayOf(0L) }
            val backCooldownMs = Utils.NAV_DEBOUNCE_SPLASH_MS
            WorkOrderDetailScreen(
                onNavigateBack = {
                    if (navNow - lastBackTimeHolder[0] > backCooldownMs) {
                        // Records the time of the accepted press. Any press whose time is within
                        // backCooldownMs of this one fails the check above and is ignored.
                        lastBackTimeHolder[0] = navNow
                        // The first press passes whenever navNow is larger than the cooldown,
                        // because the holder starts at 0.
                        navController.popBackSafely()
                    }
                }
            )
        }
    }
}
