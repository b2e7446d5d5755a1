/*
 * Extension functions on NavHostController wrap each navigate call, using either a fixed route
 * string or a Routes builder. The route composables pass these functions to the screens as
 * callbacks, and every back action pops the current entry. Both feedback routes take a
 * State<String> and use it twice: as the effect key and as the gate for showing the screen.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.telrelia.app.ui.mine.AboutScreen
import com.telrelia.app.ui.mine.FeedbackListScreen
import com.telrelia.app.ui.mine.FeedbackSubmitScreen

// Navigation actions for the mine, feedback, about and debug destinations, the composable
// routes for the about and feedback screens, and the argument builder for the feedback id.

private fun NavHostController.navigateToAddressList() { navigate(Routes.addressList()) }
private fun NavHostController.navigateToPayee() { navigate("mine/payee") }
private fun NavHostController.navigateToMessageSettings() { navigate("mine/messages/settings") }
private fun NavHostController.navigateToBindPhone() { navigate("mine/bind_phone") }
private fun NavHostController.navigateToProtocol(agreementType: Int) { navigate(Routes.protocol(agreementType)) }
private fun NavHostController.navigateToPrivacyPermissions() {
    navigate("mine/privacy_permissions")
}
/**
 * Popping up to "home" inclusively removes the existing home entry and everything above it, and
 * launchSingleTop pushes just one new home entry, so the stack never holds duplicate home screens.
 */
private fun NavHostController.navigateHomeSingleTop() {
    navigate("home") {
        popUpTo("home") { inclusive = true }
        launchSingleTop = true
    }
}
/**
 * Uses the same options as navigateHomeSingleTop, so calling it again leaves the same single home
 * entry.
 */
private fun NavHostController.navigateHomeSingleTopRetry() {
    navigate("home") {
        popUpTo("home") { inclusive = true }
        launchSingleTop = true
    }
}
private fun NavHostController.navigateToSwitchAccount() { navigate("mine/switch_account") }
private fun NavHostController.navigateToCrashLog() { navigate("debug/crash_log") }
private fun NavHostController.navigateToFeedback() {
    navigate("mine/feedback")
}
private fun NavHostController.navigateToAbout() { navigate("mine/about") }

@Composable
private fun AboutRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The protocol callback passes the agreement type Int straight to Routes.protocol.
    AboutScreen(
        onBack = { navController.popBackStack() },
        onOpenProtocol = { navController.navigateToProtocol(it) },
    )
}

@Composable
private fun FeedbackListRoute(
    isLoggedIn: State<String>,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The effect restarts whenever isLoggedIn.value changes and cancels the previous run; it gets
    // the State itself, so it can read later values.
    LaunchedEffect(isLoggedIn.value) { feedbackListEffect(navController, isLoggedIn) }
    // The screen is only shown once the state holds a non-blank value
    if (isLoggedIn.value.isNotBlank()) {
        FeedbackListScreen(
            onBack = { navController.popBackStack() },
            onCreate = { navController.navigate("mine/feedback/submit") },
            onOpen = { id -> navController.navigate(Routes.feedbackDetail(id)) },
        )
    }
}

@Composable
private fun FeedbackSubmitRoute(
    isLoggedIn: State<String>,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    LaunchedEffect(isLoggedIn.value) { feedbackSubmitEffect(navController, isLoggedIn) }
    // The screen is only shown once the state holds a non-blank value
    if (isLoggedIn.value.isNotBlank()) {
        FeedbackSubmitScreen(
            onBack = { navController.popBackStack() },
            onSubmitted = {
                navController.navigate("mine/feedback") {
                    // The inclusive pop removes the old list and the submit screen above it, so
                    // pressing back on the new list does not return to the form.
                    popUpTo("mine/feedback") { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
}

private fun feedbackIdArgument(argument: NavArgumentBuilder) {
    // LongType makes the route's feedback id parse as a Long.
    argument.type = NavType.LongType
}
