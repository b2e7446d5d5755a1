/*
 * Sets up navigation destinations by turning back-stack entry arguments into screens. The argument
 * helpers give each typed argument a default, which the routes then read back with fallbacks. The
 * search result route builds its view model from those arguments and reloads it when a ready flag
 * in the entry's saved state turns true. The publish selection route watches a title state and
 * leaves the screen whenever that title is blank.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.publish.PublishSelectScreen
import com.telrelia.app.ui.search.SearchResultScreen
import com.telrelia.app.ui.search.SearchResultViewModel
import com.telrelia.app.ui.search.SearchResultViewModelFactory

// This file holds part of the navigation graph set-up in AppNav: argument builders
// and the search result and publish selection routes. It relies on this member
// declared elsewhere in the same file:
//   private fun NavHostController.popBackSafely(): Boolean
private fun stringArgumentWithDefault(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType; builder.defaultValue = ""
}
private fun intArgumentWithDefault(builder: NavArgumentBuilder) {
    builder.type = NavType.IntType; builder.defaultValue = 0
}
private fun longArgumentWithDefault(builder: NavArgumentBuilder) {
    // A missing city code defaults to 0, which searchResultRoute treats as no city.
    builder.type = NavType.LongType; builder.defaultValue = 0L
}
/**
 * Unlike the helpers above, this one sets no default value.
 */
private fun intArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.IntType
}

@Composable
private fun searchResultRoute(
    controller: NavHostController, scope: AnimatedContentScope,
    entry: androidx.navigation.NavBackStackEntry
) {
    // If the entry has no arguments bundle, the query falls back to an empty string and the type
    // falls back to 0.
    val q = entry.arguments?.getString("q") ?: ""
    val type = entry.arguments?.getInt("type") ?: 0
    // Only positive codes are kept: the default 0 becomes null, while 5 stays 5.
    val cityCode = entry.arguments?.getLong("city_code")?.takeIf { it > 0 }
    val cityName = entry.arguments?.getString("city_name") ?: ""

    // 从 savedState 取出地区选择器回调的 ready 标记
    val pickerReady by entry.savedStateHandle
        .getStateFlow("region_picker_ready", false)
        .collectAsState()

    // viewModel() reuses the instance already held for this entry, so the factory arguments only
    // take effect on first creation.
    val vm: SearchResultViewModel = viewModel(
        factory = SearchResultViewModelFactory(q, type, cityCode, cityName)
    )

    // The flag is reset to false before refreshing, so a later true restarts this effect and the
    // false key does nothing.
    LaunchedEffect(pickerReady) {
        if (pickerReady) {
            entry.savedStateHandle["region_picker_ready"] = false
            vm.refresh()
        }
    }

    // Info, company and quote clicks log search_result_click with the keyword and search type
    // before navigating; user clicks are not logged.
    SearchResultScreen(
        q = q, type = type,
        onBack = { controller.popBackSafely() },
        onInfoClick = { id ->
            BehaviorTracker.track("search_result_click", mapOf("keyword" to q, "search_type" to type, "result_type" to "info", "id" to id))
            controller.navigate(Routes.detail(id, "search"))
        },
        onCompanyClick = { id ->
            BehaviorTracker.track("search_result_click", mapOf("keyword" to q, "search_type" to type, "result_type" to "company", "id" to id))
            controller.navigate(Routes.company(id, source = "search")) { restoreState = true }
        },
        onUserClick = { id -> controller.navigate(Routes.userProfile(id)) },
        onQuoteClick = { id -> BehaviorTracker.track("search_result_click", mapOf("keyword" to q, "search_type" to type, "result_type" to "quote", "id" to id)); controller.navigate(Routes.quoteHistory(id)) },
        onSelectRegion = { controller.navigate("region_picker?national=true") },
        cityCode = cityCode, cityName = cityName,
        viewModel = vm
    )
}

@Composable
private fun publishSelectRoute(
    state: State<String>, controller: NavHostController,
    scope: AnimatedContentScope,
    entry: androidx.navigation.NavBackStackEntry
) {
    // Reading state.value here recomposes this route whenever the title changes.
    val title = state.value

    LaunchedEffect(title) {
        if (state.value.isBlank()) controller.popBackStack()
    }

    // The early return skips drawing the screen during the frame before the pop takes effect.
    if (state.value.isBlank()) return
    PublishSelectScreen(
        onBack = { controller.popBackStack() },
        onNavigate = { infoId -> controller.navigate(Routes.publishForm(infoId)) }
    )
}
