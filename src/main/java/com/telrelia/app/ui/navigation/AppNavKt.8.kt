/*
 * Builds the bodies of account-related destinations, turning screen callbacks into
 * NavHostController calls so the screens never touch navigation themselves. Three routes watch a
 * string State and, once it turns blank, send the user to ROUTE_LOGIN, clearing the stack through
 * ROUTE_ROOT. Change-phone passes a refresh flag back to the "mine" entry before popping.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrelia.app.ui.mine.AccountManagementScreen
import com.telrelia.app.ui.mine.ChangePhoneScreen
import com.telrelia.app.ui.mine.DeleteAccountScreen
import com.telrelia.app.ui.mine.FeedbackDetailScreen
import com.telrelia.app.ui.mine.PrivacyPermissionScreen

@Composable
fun AnimatedContentScope.feedbackDetailRoute(state: State<String>, controller: NavHostController, entry: NavBackStackEntry) {
            // Bundle.getLong gives 0L for an absent key, so missing arguments and a missing id
            // both end up as 0L, which the guard below rejects.
            val feedbackId = entry.arguments?.getLong("feedbackId") ?: 0L
            // Keyed on state.value, so it reruns on every change; inclusive popUpTo leaves login
            // alone on the stack, and launchSingleTop stops a second login copy.
            LaunchedEffect(state.value) {
                if (state.value.isBlank()) {
                    controller.navigate(ROUTE_LOGIN) {
                        popUpTo(ROUTE_ROOT) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            // Draws nothing while the redirect is pending or the id is invalid, e.g. feedbackId 0.
            if (state.value.isBlank() || feedbackId <= 0L) return
            FeedbackDetailScreen(
                feedbackId = feedbackId,
                onBack = { controller.popBackStack() },
            )
        }

@Composable
fun AnimatedContentScope.accountManagementRoute(controller: NavHostController, state: State<String>, entry: NavBackStackEntry) {
            // The screen is composed before the check and has no early return, so it shows briefly
            // even when the state is blank.
            AccountManagementScreen(
                onBack = { controller.popBackStack() },
                onChangePhone = { controller.navigate("mine/change_phone") },
                onDeleteAccount = { controller.navigate("mine/delete_account") },
            )
            LaunchedEffect(state.value) {
                if (state.value.isBlank()) {
                    controller.navigate(ROUTE_LOGIN) {
                        popUpTo(ROUTE_ROOT) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
        }

@Composable
fun AnimatedContentScope.deleteAccountRoute(state: State<String>, controller: NavHostController, entry: NavBackStackEntry) {
            LaunchedEffect(state.value) {
                if (state.value.isBlank()) {
                    controller.navigate(ROUTE_LOGIN) {
                        popUpTo(ROUTE_ROOT) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            // Skips the screen while the login redirect is pending.
            if (state.value.isBlank()) return
            DeleteAccountScreen(
                onBack = { controller.popBackStack() },
                onSuccess = {
                    controller.navigate("home") {
                        // Pops the existing "home" entry inclusive, plus everything above it, so a
                        // fresh "home" is left as the only page above whatever lay below it.
                        popUpTo("home") { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onHome = {
                    controller.navigate("home") {
                        popUpTo("home") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

@Composable
fun AnimatedContentScope.privacyPermissionRoute(controller: NavHostController, entry: NavBackStackEntry) {
            PrivacyPermissionScreen(
                onBack = { controller.popBackStack() },
            )
        }

@Composable
fun AnimatedContentScope.changePhoneRoute(controller: NavHostController, entry: NavBackStackEntry) {
            ChangePhoneScreen(
                onBack = { controller.popBackStack() },
                onSaved = {
                    // 通知“我的”页面刷新个人资料
                    runCatching {
                        // getBackStackEntry throws when "mine" is not on the stack; runCatching
                        // drops the flag then but still pops. The flag is set before popping so
                        // "mine" can read it on return.
                        controller.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true)
                    }
                    controller.popBackStack()
                },
            )
        }
