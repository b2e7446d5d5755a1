/*
 * Wires navigation callbacks for login, account switching, protocol pages and the detail
 * destination onto one NavHostController. After login, the mine entry's saved state is flagged for
 * a profile refresh, then the stack pops back to switch-account or mine, or navigates fresh to
 * mine when neither is present. Small builder helpers set up int and string route arguments and
 * the info deep link. The detail composable reads infoId from its entry, scopes a view model to
 * that entry and maps each screen callback to a route.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLinkDslBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.detail.DetailScreen
import com.telrelia.app.ui.detail.DetailViewModel
import com.telrelia.app.ui.detail.DetailViewModelFactory
import com.telrelia.app.ui.login.LoginEntryIntent

/**
 * After a successful login, asks the mine screen to refresh its profile and returns to it,
 * replacing the login entry when mine is no longer on the back stack.
 */
private fun onLoginSuccess(
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
    count: Int,
    intent: LoginEntryIntent,
) {
    // getBackStackEntry throws when "mine" is not on the back stack, so runCatching makes the
    // refresh flag best-effort.
    runCatching {
        controller.getBackStackEntry("mine").savedStateHandle["mine_profile_refresh"] = true
    }
    // Only a plain login with count at most zero goes straight to mine; a positive count or any of
    // the three account-adding intents tries switch-account first.
    if (count <= 0 && intent != LoginEntryIntent.AddExisting && intent != LoginEntryIntent.CreateNew &&
        intent != LoginEntryIntent.CreateWithNewPhone
    ) {
        if (!controller.popBackStack("mine", inclusive = false)) {
            runCatching {
                controller.navigate("mine") {
                    // Removing the login entry inclusively keeps Back on mine from reopening
                    // login.
                    popUpTo(backStackEntry.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    } else {
        if (!controller.popBackStack("mine/switch_account", inclusive = false) &&
            !controller.popBackStack("mine", inclusive = false)
        ) {
            runCatching {
                controller.navigate("mine") {
                    popUpTo(backStackEntry.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}

private fun onSwitchAccount(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    // An existing switch-account entry is reused; navigation happens only when none is on the
    // stack.
    if (!controller.popBackStack("mine/switch_account", inclusive = false)) {
        controller.navigate("mine/switch_account") {
            popUpTo(backStackEntry.id) { inclusive = true }
            launchSingleTop = true
        }
    }
}

internal fun onLoginSkip(controller: NavHostController) {
    BehaviorTracker.track("login_skip")
    controller.popBackStack()
}

private fun navigateToProtocol(controller: NavHostController, type: Int) {
    controller.navigate(Routes.protocol(type))
}

private fun NavArgumentBuilder.intArgument() {
    type = NavType.IntType
}

private fun NavArgumentBuilder.stringArgument() {
    type = NavType.StringType
    // The empty default lets callers leave string arguments out of the route.
    defaultValue = ""
}

private fun NavDeepLinkDslBuilder.infoDeepLink() {
    uriPattern = "https://www.app.example/info/{infoId}"
}

/**
 * Content of the detail destination; shows nothing when the entry carries no arguments.
 */
@Composable
private fun DetailDestinationScreen(
    controller: NavHostController,
    onSearch: (String) -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    // With no arguments bundle nothing renders; if the bundle lacks the key, getInt yields 0.
    val infoId = backStackEntry.arguments?.getInt("infoId") ?: return
    // Keying the store to this entry gives each detail entry its own view model, cleared when the
    // entry leaves the stack.
    val viewModel: DetailViewModel = viewModel(
        viewModelStoreOwner = backStackEntry,
        factory = DetailViewModelFactory(infoId),
    )
    DetailScreen(
        infoId,
        { controller.popBackStack() },
        { url: String -> controller.navigate(Routes.video(url)) },
        { keyword: String, sort: Int -> controller.openSearch(keyword, sort, "detail") },
        { onSearch("detail") },
        { companyId: Int ->
            controller.navigate(Routes.company(companyId, source = "detail")) {
                restoreState = true
            }
        },
        { workUserId: Int -> controller.navigate(Routes.userProfile(workUserId)) },
        { relatedId: Int ->
            if (relatedId != infoId) {
                // A different related id replaces the current detail entry instead of stacking it,
                // so Back skips the chain of related items.
                controller.navigate(Routes.detail(relatedId, source = "detail")) {
                    popUpTo("detail/{infoId}?source={source}") { inclusive = true }
                    launchSingleTop = true
                }
            }
        },
        { onDetailClose(controller) },
        { id: Long -> onDetailLong(controller, id) },
        { id: Int -> onDetailInt(controller, id) },
        viewModel,
    )
}
