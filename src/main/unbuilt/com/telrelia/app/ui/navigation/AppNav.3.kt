/*
 * Builds the app's navigation graph, which starts on the home destination and also holds the
 * location destination. User actions on the home screen become navigation calls, such as detail,
 * search, company and login, or are forwarded to the caller's tab callbacks. Both destinations
 * share one transition rule: they appear without animation, leave silently when the target route
 * is another root tab, and otherwise use the push and pop helpers.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.telrelia.app.ui.home.HomeScreen
import com.telrelia.app.ui.home.HomeViewModel

/** 首页、附近推荐、消息、我的四个根 Tab：离开页面去往这些 Tab 时不做推入动画。 */
private val RootTabRoutes = setOf("home", "location_recommend", "mine/messages", "mine")

@Composable
fun AppNav(
    nav: NavHostController,
    onTab: (String) -> Unit,
    onLocation: () -> Unit,
    cityName: String,
    onTabSelected: () -> Unit,
    onRefresh: () -> Unit,
    onLinkFallback: () -> Unit,
) {
    // Read here because a composition local can only be read during composition, while openAppLink
    // is called later from a non-composable click lambda.
    val context = LocalContext.current
    NavHost(
        navController = nav,
        startDestination = Routes.HOME,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Leaving home for "mine" matches RootTabRoutes, so it has no exit animation. Leaving for
        // a detail route does not match, so rootPushExit runs. Returning by back uses
        // rootPopEnter.
        composable(
            Routes.HOME,
            enterTransition = { EnterTransition.None },
            exitTransition = { if (targetState.destination.route in RootTabRoutes) ExitTransition.None else rootPushExit(this) },
            popEnterTransition = { rootPopEnter(this) },
            popExitTransition = { ExitTransition.None },
        ) { homeEntry ->
            // The view model is scoped to the home back stack entry.
            val vm: HomeViewModel = viewModel(homeEntry)
            // onTabLocation and the app-link onOpen callback both report "home" through onTab, so
            // the caller learns which tab is active.
            HomeScreen(
                onCardClick = { id, source -> nav.navigate(Routes.detail(id, source)) },
                onLocation = onLocation,
                cityName = cityName,
                onTabSelected = onTabSelected,
                onTabLocation = { onTab("home") },
                onRefresh = onRefresh,
                onSearch = { keyword, filterType -> nav.openSearch(keyword, filterType, source = "home") },
                onSearchResult = { keyword, filterType -> nav.openSearchResult(keyword, filterType, source = "home") },
                onShowQuoteHistory = { infoId -> nav.navigate(Routes.quoteHistory(infoId)) },
                onMerchant = { merchantId, source ->
                    nav.navigate(Routes.company(merchantId, source = source)) {
                        // If the navigation library saved state for this company destination
                        // earlier, that state is restored rather than rebuilt.
                        restoreState = true
                    }
                },
                onMerchantHomepage = { merchantId -> nav.navigate(Routes.userProfile(merchantId)) },
                onLogin = { nav.navigate(Routes.login()) },
                onAppLink = { url, _ ->
                    nav.openAppLink(
                        url,
                        context,
                        currentTab = "home",
                        onOpen = { onTab("home") },
                        onFallback = onLinkFallback,
                    )
                },
                vm = vm,
            )
        }
        // Uses the same transition rule as home, so switching between root tabs never animates.
        composable(
            Routes.LOCATION,
            enterTransition = { EnterTransition.None },
            exitTransition = { if (targetState.destination.route in RootTabRoutes) ExitTransition.None else rootPushExit(this) },
            popEnterTransition = { rootPopEnter(this) },
            popExitTransition = { ExitTransition.None },
        ) {
            // Renders only a placeholder for the current city, with no view model or outgoing
            // navigation.
            PlaceholderScreen(Field.Venue, cityName = cityName)
        }
    }
}
