/*
 * Private composables that turn navigation back stack entries into screens of the publish and
 * "mine" areas, mapping each screen's callbacks onto NavHostController pops and navigations. The
 * publish form reads its arguments from the entry and, on success, sets a refresh flag in the
 * savedStateHandle of the entry with route mine/my_publish, the same kind of handle
 * MyPublishDestination passes to its screen. The other three share a guard that pops their own
 * entry once the routeTitle state turns blank.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrelia.app.ui.mine.BrowseHistoryScreen
import com.telrelia.app.ui.mine.FavoritesScreen
import com.telrelia.app.ui.mine.MyPublishScreen
import com.telrelia.app.ui.publish.PublishFormScreen

@Composable
private fun PublishFormDestination(
    navController: NavHostController,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val navArgs = backStackEntry.arguments
    // Bundle.getInt already yields 0 for a missing key, so the elvis default only matters when
    // arguments is null; either way infoId 0 is the new-post case below.
    val infoType = navArgs?.getInt("infoType") ?: 0
    val infoId = backStackEntry.arguments?.getInt("infoId") ?: 0

    PublishFormScreen(
        infoType = infoType,
        infoId = infoId,
        onBack = { navController.popBackStack() },
        onPublished = {
            runCatching {
                // getBackStackEntry throws when that route is not on the stack; runCatching
                // swallows this so the pop after it still runs.
                navController.getBackStackEntry("mine/my_publish").savedStateHandle.set("my_publish_list_refresh", true)
            }
            navController.popBackStack()
            // A new post (infoId == 0) also leaves the screen it was started from.
            if (infoId == 0) {
                navController.popBackStack()
            }
        },
        savedStateHandle = backStackEntry.savedStateHandle
    )
}

@Composable
private fun MyPublishDestination(
    routeTitle: State<String>,
    navController: NavHostController,
    onDirectNavigate: (String) -> Unit,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val title = routeTitle.value
    // Keyed on the title, the effect restarts on each change and rereads the current value, so
    // going from "Posts" to "" pops this entry once.
    LaunchedEffect(title) {
        if (routeTitle.value.isBlank()) {
            navController.popBackStack()
        }
    }
    // Nothing is shown while the state value is blank.
    if (routeTitle.value.isBlank()) return

    MyPublishScreen(
        onBack = { navController.popBackStack() },
        onOpenDetail = { infoId -> navController.navigate(Routes.detail(infoId, "my_publish")) },
        onEditPost = { infoType, infoId -> navController.navigate(Routes.publishForm(infoType, infoId)) },
        onOpenFavorites = {
            onDirectNavigate("my_publish")
        },
        savedStateHandle = backStackEntry.savedStateHandle
    )
}

@Composable
private fun FavoritesDestination(
    routeTitle: State<String>,
    navController: NavHostController,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val title = routeTitle.value
    LaunchedEffect(title) {
        if (routeTitle.value.isBlank()) {
            navController.popBackStack()
        }
    }
    // Nothing is shown while the state value is blank.
    if (routeTitle.value.isBlank()) return

    // Unlike MyPublishDestination, no savedStateHandle is passed, so this screen gets no refresh
    // flag.
    FavoritesScreen(
        onBack = { navController.popBackStack() },
        onOpenDetail = { infoId -> navController.navigate(Routes.detail(infoId, "favorites")) },
        onOpenCompany = { companyId -> navController.navigate(Routes.company(companyId, from = "favorites")) },
        onOpenProfile = { userId -> navController.navigate(Routes.userProfile(userId)) }
    )
}

@Composable
private fun BrowseHistoryDestination(
    routeTitle: State<String>,
    navController: NavHostController,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val title = routeTitle.value
    LaunchedEffect(title) {
        if (routeTitle.value.isBlank()) {
            navController.popBackStack()
        }
    }
    // Nothing is shown while the state value is blank.
    if (routeTitle.value.isBlank()) return

    // Same guard and callback mapping as favorites, with the "browse_history" origin tag.
    BrowseHistoryScreen(
        onBack = { navController.popBackStack() },
        onOpenDetail = { infoId -> navController.navigate(Routes.detail(infoId, "browse_history")) },
        onOpenCompany = { companyId -> navController.navigate(Routes.company(companyId, from = "browse_history")) },
        onOpenProfile = { userId -> navController.navigate(Routes.userProfile(userId)) }
    )
}
