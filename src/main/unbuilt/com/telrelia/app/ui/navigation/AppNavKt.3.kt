/*
 * Registers the chat and chat pick-info destinations on a navigation graph and gates both behind a
 * shared login check. Each destination reads a Long conversationId argument and runs a launched
 * effect that sends the user to the login route when the token is blank. It composes its screen
 * only once the shared chatReady flag is true and the token is non-blank. Screen callbacks become
 * navigation calls on the same controller.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telrelia.app.ui.chat.ChatPickInfoScreen
import com.telrelia.app.ui.chat.ChatScreen

private fun appNavFlag(flag: MutableState<Boolean>) = flag.value

private fun appNavText(text: State<String>) = text.value

/**
 * Because chatReady is shared by both destinations, the login check runs only on the first launch
 * from either one.
 */
private suspend fun chatEffect(
    nav: NavHostController,
    chatReady: MutableState<Boolean>,
    token: State<String>
) {
    // Relaunches caused by a token or flag change return here without navigating again.
    if (chatReady.value) return
    chatReady.value = true
    // A blank token at first launch sends the user to login, and the flag is still left true.
    if (token.value.isBlank()) nav.navigate(Routes.LOGIN)
}

private suspend fun chatPickEffect(
    nav: NavHostController,
    chatReady: MutableState<Boolean>,
    token: State<String>
) {
    if (chatReady.value) return
    chatReady.value = true
    if (token.value.isBlank()) nav.navigate(Routes.LOGIN)
}

fun NavGraphBuilder.appNavGraph(
    nav: NavHostController,
    token: State<String>,
    chatReady: MutableState<Boolean>
) {
    composable(
        route = Routes.CHAT,
        arguments = listOf(navArgument("conversationId") { type = NavType.LongType })
    ) {
        // A missing argument ends this destination with nothing composed and no effect started.
        val conversationId = it.arguments?.getLong("conversationId") ?: return@composable
        // Keyed on the flag and token values, so the effect restarts whenever either one changes.
        LaunchedEffect(appNavFlag(chatReady), appNavText(token)) {
            chatEffect(nav, chatReady, token)
        }
        // With the flag true but a blank token, such as after the login redirect, nothing is
        // drawn.
        if (appNavFlag(chatReady) && appNavText(token).isNotBlank()) {
            ChatScreen(
                conversationId = conversationId,
                onBack = { popBackSafely(nav) },
                onProfilePicEvent = { s -> nav.navigate(Routes.detail(s, "message")) },
                onPickInfoEvent = { nav.navigate(Routes.chatPickInfo(conversationId)) },
                onToCreateOrderEvent = { sellerId, instId, classCount -> nav.navigate(Routes.orderCreate(sellerId, instId, classCount)) },
                onToOrderDetailEvent = { orderNo -> nav.navigate(Routes.orderDetail(orderNo)) },
                onToRefundDetailEvent = { orderNo, refundId -> navigateRefundDetail(nav, orderNo, refundId) },
                onToInviteDetailEvent = { inviteId -> nav.navigate(Routes.companyInviteDetail(inviteId)) },
                onToUserProfileEvent = { userId ->
                    nav.navigate(Routes.userProfile(userId)) { restoreState = true }
                }
            )
        }
    }
    composable(
        route = Routes.CHAT_PICK_INFO,
        arguments = listOf(navArgument("conversationId") { type = NavType.LongType })
    ) {
        // Reads the same "conversationId" argument key as the chat route.
        val pickId = it.arguments?.getLong("conversationId") ?: return@composable
        LaunchedEffect(appNavFlag(chatReady), appNavText(token)) {
            chatPickEffect(nav, chatReady, token)
        }
        if (appNavFlag(chatReady) && appNavText(token).isNotBlank()) {
            // Confirm and back both only pop the back stack.
            ChatPickInfoScreen(
                conversationId = pickId,
                onBack = { popBackSafely(nav) },
                onConfirm = { popBackSafely(nav) },
                onProfilePicEvent = { s -> nav.navigate(Routes.detail(s, "message")) }
            )
        }
    }
}
