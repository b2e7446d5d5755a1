/*
 * Two navigation destinations that read route arguments from the back stack entry and connect
 * screen callbacks to the NavHostController. The order destination is gated on login: it draws the
 * order screen only once the login intercept is handled and a user id is present, and otherwise
 * pops back. The settings destination hands most actions to the settingsItem helpers and leaves
 * when the user id turns blank. Callbacks are remembered with the controller as key, so the
 * lambdas stay the same across recompositions.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrelia.app.ui.mine.SettingsScreen
import com.telrelia.app.ui.order.GenerateOrderScreen

/** 生成订单 */
@Composable
fun AnimatedContentScope.generateOrderEntry(
    currentUserId: State<String>,
    controller: NavHostController,
    loginInterceptHandledState: MutableState<Boolean>,
    entry: NavBackStackEntry
) {
    // getInt gives a non-null Int, so the elvis return only fires when the entry has no arguments
    // at all, and then nothing is drawn.
    val infoId = entry.arguments?.getInt("infoId") ?: return
    // Without arguments, conversationId and peerUserId both fall back to zero.
    val conversationId = entry.arguments?.getLong("conversationId") ?: 0L
    val peerUserId = entry.arguments?.getInt("peerUserId") ?: 0
    // The effect restarts whenever either value changes, so a user who is still blank after the
    // login intercept finishes is sent back.
    LaunchedEffect(loginInterceptHandledState.value, currentUserId.value) {
        if (loginInterceptHandledState.value && currentUserId.value.isBlank()) {
            popBackSafely(controller)
        }
    }
    // Until both conditions hold, this destination draws nothing while the effect above handles
    // leaving.
    if (loginInterceptHandledState.value && currentUserId.value.isNotBlank()) {
        GenerateOrderScreen(
            infoId = infoId,
            conversationId = conversationId,
            peerUserId = peerUserId,
            savedStateHandle = entry.savedStateHandle,
            onBack = remember(controller) { { popBackSafely(controller) } },
            onNavigateToChat = remember(controller) {
                { _: Long, recipientConvId: Long ->
                    popBackSafely(controller)
                    // Whatever route is on top after the pop decides this. For example, with
                    // chat/5 below the order screen, popping already returns to that chat, so no
                    // new navigation happens.
                    val hasPreviousChat = controller.currentBackStackEntry?.destination?.route?.startsWith("chat/") == true
                    // A new chat is opened only when no chat route was underneath and the
                    // recipient conversation id is positive. An id of zero or below does nothing
                    // beyond the pop.
                    if (!hasPreviousChat && recipientConvId > 0) {
                        controller.navigate(Routes.chat(recipientConvId))
                    }
                }
            },
            onAddAddress = remember(controller) { { controller.navigate(Routes.addressList(true)) } },
            onEditAddress = remember(controller) { { addressId: Long -> controller.navigate(Routes.addressEdit(addressId)) } },
            onNavigateToDetail = remember(controller) {
                { targetId: Int -> controller.navigate(Routes.detail(targetId, "detail")) }
            },
            onPayeeAddress = remember(controller) { { controller.navigate("mine/payee") } }
        )
    }
}
/** 设置 */
@Composable
fun AnimatedContentScope.settingsEntry(
    controller: NavHostController,
    currentUserId: State<String>,
    entry: NavBackStackEntry
) {
    SettingsScreen(
        onBack = remember(controller) { { controller.popBackStack() } },
        onNavigateToAccountManagement = remember(controller) {
            { controller.navigate("mine/account_management") }
        },
        onModifyPassword = remember(controller) {
            { settingsItem2(controller) }
        },
        onMyPaymentId = remember(controller) {
            { settingsItem3(controller) }
        },
        onMyVerification = remember(controller) {
            { settingsItem4(controller) }
        },
        onContactBusiness = remember(controller) {
            { settingsItem5(controller) }
        },
        onContactItem = remember(controller) {
            { index: Int -> settingsItem6(controller, index) }
        },
        onVipFeature = remember(controller) {
            { settingsItem7(controller) }
        },
        onActivationCenter = remember(controller) {
            { settingsItem8(controller) }
        },
        onResidentialFramework = remember(controller) {
            { settingsItem9(controller) }
        },
        onCommercialFramework = remember(controller) {
            { settingsItem10(controller) }
        },
        onUserAgreement = remember(controller) {
            { settingsItem11(controller) }
        },
        onPrivacyPolicy = remember(controller) {
            { settingsItem12(controller) }
        },
        onConsumerComplaint = remember(controller) {
            { settingsItem13(controller) }
        }
    )
    // This effect also runs on first composition, so opening settings with a blank user id leaves
    // at once, just as logging out does later.
    LaunchedEffect(currentUserId.value) {
        if (currentUserId.value.isBlank()) {
            popBackSafely(controller)
        }
    }
}
