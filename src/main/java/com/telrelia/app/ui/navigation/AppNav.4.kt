/*
 * Connects the "mine" tab to navigation by giving MineScreen callbacks that move the shared
 * controller to home, settings, list, company and order pages. It also drives the one-click login
 * launcher. Prefetch runs while the selected tab is "mine" and is reset on any other tab. A
 * remembered pending flag blocks new login starts until one of the four launcher callbacks clears
 * it.
 */
package com.telrelia.app.ui.navigation

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrelia.app.ui.mine.MineScreen
import com.telrelia.app.util.OneClickLoginLauncher

@Composable
private fun MineRoute(
    selectedTabState: State<String>,
    controller: NavHostController,
    onOpenSettings: () -> Unit,
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    onCompanyMatchChanged: () -> Unit,
    entry: NavBackStackEntry
) {
    // The safe cast gives null when the host context is not an Activity, and that value goes
    // unchecked to both prefetch and startFromMine.
    val context = LocalContext.current as? Activity
    // The flag is held by remember, so it survives recomposition but returns to false if this
    // route leaves the composition and comes back.
    var oneClickLoginPending by remember { mutableStateOf(false) }

    // Keyed on the tab string, so the effect restarts on every switch: "home" to "mine"
    // prefetches, and "mine" to "home" resets.
    LaunchedEffect(readStringState(selectedTabState)) {
        // 一键登录只在“我的”页真正显示出来时才允许尝试。
        val isMineSelected = readStringState(selectedTabState) == "mine"
        if (isMineSelected) {
            OneClickLoginLauncher.prefetch(context)
        } else {
            OneClickLoginLauncher.resetPrefetch()
        }
    }

    MineScreen(
        { controller.navigateRootTab("home") },
        onOpenSettings,
        selectedTab,
        { onTabSelected("mine") },
        onCompanyMatchChanged,
        {
            // 先抢占按钮，避免快速连点时同时拉起多个授权页。
            if (!oneClickLoginPending) {
                oneClickLoginPending = true

                OneClickLoginLauncher.startFromMine(
                    context,
                    {
                        // Each callback clears the flag first; this one also falls back to the SMS
                        // login route.
                        oneClickLoginPending = false
                        // 未拿到 SDK token 时改走短信登录页。
                        if (!OneClickLoginLauncher.hasAcceptedSdkToken()) {
                            controller.navigate(Routes.login("sms"))
                        }
                    },
                    {
                        oneClickLoginPending = false
                        // 通知“我的”页刷新资料。
                        runCatching {
                            // The same handle is passed as MineScreen's last argument, so both
                            // share this key; runCatching discards any failure of the write.
                            entry.savedStateHandle["mine_profile_refresh"] = true
                        }
                    },
                    {
                        oneClickLoginPending = false
                    },
                    {
                        oneClickLoginPending = false
                        // Goes to the default login route, not the SMS variant.
                        controller.navigate(Routes.login())
                    }
                )
            }
        },
        { controller.navigate("mine/my_publish") },
        { controller.navigate("mine/favorites") },
        { controller.navigate("mine/browse_history") },
        { controller.navigate(Routes.orderList(it)) },
        { controller.navigate("mine/settings") },
        { controller.navigate("mine/profile_edit") },
        { controller.navigate(Routes.company(it, source = "mine")) },
        { controller.navigate(Routes.editCompany(it)) },
        { controller.navigate("mine/add_company") },
        { url -> openWebUrl(controller, url) },
        { company, source -> openCompanyDetailFromSource(controller, company, source) },
        { order, source -> openOrderDetailFromSource(controller, order, source) },
        { company -> openCompanyJobs(controller, company) },
        entry.savedStateHandle
    )
}
