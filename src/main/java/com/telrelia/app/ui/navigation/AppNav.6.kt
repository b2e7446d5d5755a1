/*
 * Supplies the enter and exit transitions for the bottom-tab destinations and draws the message
 * hub, message settings and message center destinations. Each content function starts an effect
 * keyed on the hub flag and the current title, then shows its screen only once the flag is true
 * and the title is non-blank. The caller owns the shared showHubState and titleState. The screens'
 * callbacks become controller navigations built from route strings and ids.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrelia.app.ui.message.MessageCenterScreen
import com.telrelia.app.ui.message.MessageHubScreen
import com.telrelia.app.ui.message.MessageSettingsScreen

// Root-tab transitions and the content of the message hub, message settings and message center
// destinations.

// Routes of the bottom tabs; moving to one of them skips the push exit animation.
private val RootTabRoutes = setOf(
    "home",
    "location_recommend",
    "mine/messages",
    "mine",
)

/**
 * Entering a root route reuses the pop-enter transition, so reaching a tab looks the same whether
 * it was pushed or popped back to.
 */
private fun rootRouteEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    rootPopEnter(scope)

/**
 * The exit depends on the destination being navigated to: leaving "home" for "mine" gets no exit
 * animation, while leaving it for a chat route plays the push exit. A target with a null route
 * falls into the else branch.
 */
private fun rootRouteExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    when (scope.targetState.destination.route) {
        in RootTabRoutes -> ExitTransition.None
        else -> rootPushExit(scope)
    }

/**
 * The scope is ignored, so the exit is always None whatever the target.
 */
private fun rootRouteNoExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    ExitTransition.None

@Composable
private fun AnimatedContentScope.messageHubContent(
    titleState: State<String>,
    controller: NavHostController,
    onSearch: () -> Unit,
    subtitle: String,
    onBack: () -> Unit,
    onTabSelected: (String) -> Unit,
    showHubState: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    // Compose cancels and restarts this effect whenever either key changes. For example, a title
    // going from blank to non-blank runs the hub effect again.
    LaunchedEffect(showMessageHub(showHubState), currentTitle(titleState)) {
        messageHubEffect(controller, showHubState, titleState)
    }
    // Until both conditions hold, nothing is emitted, so the destination shows empty while the
    // flag is false or the title is blank.
    if (showMessageHub(showHubState) && currentTitle(titleState).isNotBlank()) {
        MessageHubScreen(
            onLocationClick = { navigateRootTab(controller, "home") },
            onSearchClick = onSearch,
            unreadLabel = subtitle,
            onBackClick = onBack,
            onFeaturedConversationsClick = { onTabSelected("message") },
            onNotificationsClick = { controller.navigate("mine/notifications") },
            onSettingsClick = { controller.navigate("mine/messages/settings") },
            onConversationClick = { chatId ->
                controller.navigate(Routes.chat(chatId))
            },
        )
    }
}

@Composable
private fun AnimatedContentScope.messageSettingsContent(
    titleState: State<String>,
    controller: NavHostController,
    showHubState: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    LaunchedEffect(showMessageHub(showHubState), currentTitle(titleState)) {
        messageSettingsEffect(controller, showHubState, titleState)
    }
    if (showMessageHub(showHubState) && currentTitle(titleState).isNotBlank()) {
        // Back goes through popBackSafely with the controller rather than a caller-supplied
        // callback.
        MessageSettingsScreen(onBackClick = { popBackSafely(controller) })
    }
}

@Composable
private fun AnimatedContentScope.messageCenterContent(
    titleState: State<String>,
    controller: NavHostController,
    onAction: (String) -> Unit,
    onBack: () -> Unit,
    showHubState: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    LaunchedEffect(showMessageHub(showHubState), currentTitle(titleState)) {
        messageCenterEffect(controller, showHubState, titleState)
    }
    if (showMessageHub(showHubState) && currentTitle(titleState).isNotBlank()) {
        // Job and company taps pass "message" as the source argument. Conversation, selection, tab
        // and featured taps go through openCenter helpers that receive the controller directly.
        MessageCenterScreen(
            onBackClick = { popBackSafely(controller) },
            onJobClick = { jobId -> controller.navigate(Routes.detail(jobId, "message")) },
            onCompanyClick = { companyId ->
                controller.navigate(Routes.company(companyId, source = "message"))
            },
            onFeedbackClick = { itemId ->
                controller.navigate(Routes.feedbackDetail(itemId))
            },
            onConversationClick = { chatId -> openCenterItem(controller, chatId) },
            onSelectionConversationClick = { id, count -> openCenterRange(controller, id, count) },
            onActionClick = { dispatchCenterAction(onAction) },
            onTabSelect = { index -> openCenterIndex(controller, index) },
            onCreateChatClick = onBack,
            onFeaturedClick = { featureId -> openCenterEntry(controller, featureId) },
        )
    }
}
