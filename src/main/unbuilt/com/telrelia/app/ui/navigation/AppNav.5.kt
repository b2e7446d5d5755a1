/*
 * Registers two navigation destinations, a location recommendation screen and a region picker, and
 * adds shared helpers for opening routes and choosing transitions. The recommend destination turns
 * the navigation controller and coroutine scope into remembered callbacks that either navigate or
 * launch keyword searches carrying the current city. The region picker sends its result back
 * through the previous back stack entry's saved state and, when that entry is the recommend
 * screen, also changes the current city and saves it. Exit animations are skipped whenever the
 * target route is a bottom tab.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telrelia.app.ui.location.LocationRecommendScreen
import com.telrelia.app.ui.location.PickedRegion
import com.telrelia.app.ui.location.RegionPickerScreen
import com.telrelia.app.ui.location.setPickedRegion
import kotlinx.coroutines.launch

/**
 * The caller's callbacks are forwarded as they are: onMapOpen becomes the map click,
 * onLoginSuccess goes straight to the screen, and the location click calls onOptionSelected with
 * "location".
 */
@Composable
fun AppNav(
    onLoginSuccess: () -> Unit,
    onOptionSelected: (String) -> Unit,
    onMapOpen: () -> Unit,
    onLearningPathOpen: (Int, String, String?) -> Unit
) {
    // This screen enters with no animation and is popped with none. When it is covered,
    // rootPushExitTransition decides its exit, and rootPopEnterTransition animates its return.
    composable(
        route = "location_recommend",
        enterTransition = { enterNone() },
        exitTransition = { rootPushExitTransition() },
        popEnterTransition = { rootPopEnterTransition() },
        popExitTransition = { exitNone() }
    ) {
        // Each remember is keyed on its captures, so the screen gets the same lambda instance
        // across recompositions and a new one only when the controller or scope changes.
        val onHomeClick = remember(navController) {
            {
                navigateRootTab(navController, "home")
            }
        }
        val onLocationClick = remember(onOptionSelected) { { onOptionSelected("location") } }
        val onRegionPickerClick = remember(navController) { { navController.navigate("region_picker") } }
        // The search runs in a launched coroutine, so the click handler returns at once. The
        // keyword and id are passed along with the current city code and name.
        val onHomeKeywordSearch: (String, Int) -> Unit = remember(scope, navController) {
            { keyword: String, id: Int -> scope.launch { searchWithKeyword(navController, keyword, id, currentCityCode, currentCityName) } }
        }
        val onHomeKeywordSearchRecent: (String, Int) -> Unit = remember(scope, navController) {
            { keyword: String, id: Int -> scope.launch { searchWithKeywordRecent(navController, keyword, id, currentCityCode, currentCityName) } }
        }
        val onDetailClick = remember(navController) {
            { id: Int, source: String -> navController.navigate(Routes.detail(id, source)) }
        }
        // Company and profile navigation ask to restore any saved state of the target destination,
        // while detail and login open fresh.
        val onCompanyClick = remember(navController) {
            { id: Int, source: String -> navController.navigate(Routes.company(id, source = source)) { restoreState = true } }
        }
        val onUserClick = remember(navController) {
            { id: Int -> navController.navigate(Routes.userProfile(id)) { restoreState = true } }
        }
        val onLoginClick = remember(navController) {
            { navController.navigate(Routes.login()) }
        }
        LocationRecommendScreen(
            onHomeClick = onHomeClick,
            onMapClick = onMapOpen,
            onLocationClick = onLocationClick,
            onLoginSuccess = onLoginSuccess,
            onRegionPickerClick = onRegionPickerClick,
            onKeywordSearch = onHomeKeywordSearch,
            onKeywordSearchRecent = onHomeKeywordSearchRecent,
            onDetailClick = onDetailClick,
            onCompanyClick = onCompanyClick,
            onUserClick = onUserClick,
            onLoginClick = onLoginClick,
            currentCityName = currentCityName,
            currentCityCode = currentCityCode,
            currentQueryText = currentQueryText
        )
    }
    // The national flag defaults to false, so a plain "region_picker" route opens with national
    // unselected. The == true test also maps missing arguments to false.
    composable(
        route = "region_picker?national={national}",
        arguments = listOf(
            navArgument("national") { type = NavType.BoolType; defaultValue = false }
        )
    ) { entry ->
        RegionPickerScreen(
            initialSelectedRegion = currentCityName,
            initialNationalSelected = entry.arguments?.getBoolean("national") == true,
            onClose = remember(navController) {
                {
                    popBackSafely(navController)
                }
            },
            onPicked = remember(navController, scope) {
                { picked: PickedRegion ->
                    // Hand the region back to the previous screen; the recommend screen also takes it as its city.
                    navController.previousBackStackEntry?.savedStateHandle?.let {
                        setPickedRegion(it, picked)
                    }
                    // Only a return to the recommend screen changes the current city. Other
                    // previous screens receive only the saved-state handoff.
                    val previousRoute = navController.previousBackStackEntry?.destination?.route
                    if (previousRoute == "location_recommend") {
                        // A blank name after trimming leaves the current city untouched.
                        // Non-positive or null codes become null, so 0L gives null and 42L stays
                        // 42L.
                        val pickedName = picked.cityName.trim()
                        if (pickedName.isNotBlank()) {
                            val normalizedCityCode = picked.cityCode?.takeIf { it > 0L }
                            currentCityName = pickedName
                            currentCityCode = normalizedCityCode
                            // The in-memory city is set first so the recommend screen sees it at
                            // once, while saving runs in the background.
                            scope.launch {
                                saveCityFilter(pickedName, normalizedCityCode)
                            }
                        }
                    }
                    // The pop comes after the saved-state write, so the previous entry already
                    // holds the picked region when it becomes current again.
                    popBackSafely(navController)
                }
            }
        )
    }
}

// Bottom-tab routes; leaving for one of them skips the push animation.
private val RootTabRoutes = setOf("home", "location_recommend", "mine/messages", "mine")

/**
 * These helpers match the recommend callbacks, except that openUserProfile does not set
 * restoreState.
 */
internal fun openWebView(navController: NavHostController, url: String) = navController.navigate(Routes.webView(url))

internal fun openDetail(navController: NavHostController, id: Int, source: String) = navController.navigate(Routes.detail(id, source))

internal fun openCompany(navController: NavHostController, id: Int, source: String) = navController.navigate(Routes.company(id, source = source)) { restoreState = true }

internal fun openUserProfile(navController: NavHostController, id: Int) = navController.navigate(Routes.userProfile(id))

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.enterNone() = EnterTransition.None

/**
 * Moving to "mine" or "home" gives ExitTransition.None, while moving to any other route, such as a
 * detail page, uses rootPushExit().
 */
internal fun AnimatedContentTransitionScope<NavBackStackEntry>.rootPushExitTransition() = if (targetState.destination.route in RootTabRoutes) ExitTransition.None else rootPushExit()

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.rootPopEnterTransition() = rootPopEnter()

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.exitNone() = ExitTransition.None
