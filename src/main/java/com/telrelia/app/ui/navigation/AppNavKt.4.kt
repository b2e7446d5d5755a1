/*
 * Hosts the navigation destinations for the company form (new and edit), the invite detail screen
 * and login, plus helpers that set argument types on a NavArgumentBuilder. The three company-side
 * entries share one pattern: a LaunchedEffect latches formShownState to true, and the screen is
 * composed only while that flag is set and the title is non-blank. The edit and invite entries
 * also require a positive id argument. Each click callback is wrapped in remember, keyed on what
 * it captures, so the screen receives the same lambda across recompositions.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.telrelia.app.ui.company.CompanyFormScreen
import com.telrelia.app.ui.company.CompanyInviteDetailScreen
import com.telrelia.app.ui.login.LoginEntryIntent
import com.telrelia.app.ui.login.LoginScreen

@Composable
fun newCompanyFormEntry(titleState: State<String>, controller: NavHostController, formShownState: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The effect is keyed on the flag and the title, so it reruns whenever either changes. Because
    // && binds tighter than ||, the new value is flag || (title non-blank && previous route is
    // CompanyRoutes.ListRoute). Once the flag is true it stays true, even if the back stack
    // changes later. Example: flag false, title "A", previous route ListRoute gives true. The same
    // title with any other previous route leaves it false, and the form never renders.
    LaunchedEffect(isFormShown(formShownState), titleOf(titleState)) {
        formShownState.value = isFormShown(formShownState) || titleOf(titleState).isNotBlank(
        ) && controller.previousBackStackEntry?.destination?.route == CompanyRoutes.ListRoute
    }
    if (isFormShown(formShownState) && titleOf(titleState).isNotBlank()) {
        val savedStateHandle = entry.savedStateHandle
        val onBack: () -> Unit = remember(controller) { { controller.popBackSafely() } }
        val onCancel: () -> Unit = remember(controller) { { controller.popBackSafely() } }
        val onPick: (Double, Double) -> Unit = remember(controller) { { latitude, longitude -> controller.navigate(Routes.locationPicker(latitude, longitude)) } }
        // The new-company entry passes true and no id. The edit entry below passes false along
        // with companyId.
        CompanyFormScreen(savedStateHandle, onBack, onCancel, onPick, true)
    }
}

@Composable
fun companyFormEntry(titleState: State<String>, controller: NavHostController, formShownState: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    LaunchedEffect(isFormShown(formShownState), titleOf(titleState)) {
        formShownState.value = isFormShown(formShownState) || titleOf(titleState).isNotBlank(
        ) && controller.previousBackStackEntry?.destination?.route == CompanyRoutes.ListRoute
    }
    // A missing arguments bundle, or a missing key, yields 0. The check below treats 0 as no
    // company, so nothing is drawn.
    val companyId = (entry.arguments?.getInt("companyId") ?: 0)
    if (isFormShown(formShownState) && titleOf(titleState).isNotBlank() && companyId > 0) {
        val savedStateHandle = entry.savedStateHandle
        val onBack: () -> Unit = remember(controller) { { controller.popBackSafely() } }
        val onCancel: () -> Unit = remember(controller) { { controller.popBackSafely() } }
        val onPick: (Double, Double) -> Unit = remember(controller) { { latitude, longitude -> controller.navigate(Routes.locationPicker(latitude, longitude)) } }
        CompanyFormScreen(savedStateHandle, onBack, onCancel, onPick, false, companyId)
    }
}

@Composable
fun inviteDetailEntry(titleState: State<String>, controller: NavHostController, formShownState: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // As with companyId, 0L here means absent and suppresses the screen. Here the id is read
    // before the effect, while the form entries read theirs after it.
    val inviteId = (entry.arguments?.getLong("inviteId") ?: 0L)
    LaunchedEffect(isFormShown(formShownState), titleOf(titleState)) {
        formShownState.value = isFormShown(formShownState) || titleOf(titleState).isNotBlank(
        ) && controller.previousBackStackEntry?.destination?.route == CompanyRoutes.ListRoute
    }
    if (isFormShown(formShownState) && titleOf(titleState).isNotBlank() && inviteId > 0L) {
        val onBack: () -> Unit = remember(controller) { { controller.popBackSafely() } }
        // Opening a company from an invite navigates to that company with activeTab set to
        // "message".
        val onOpenCompany: (Int) -> Unit = remember(controller) { { companyId -> controller.navigate(Routes.company(companyId, activeTab = "message")) } }
        CompanyInviteDetailScreen(inviteId, onBack, onOpenCompany)
    }
}

fun intArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.IntType
}

fun longArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.LongType
}

/**
 * When the argument is not supplied, it resolves to the literal "default" rather than null.
 */
fun stringArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
    builder.defaultValue = "default"
}

/**
 * The default 0 matches the "id <= 0 means absent" checks in the entries above.
 */
fun intArgumentDefault(builder: NavArgumentBuilder) {
    builder.type = NavType.IntType
    builder.defaultValue = 0
}

@Composable
fun loginEntry(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val intentName = entry.arguments?.getString("intent") ?: ""
    // When userId is missing it becomes 0, and it is passed to LoginScreen unchanged.
    val userId = (entry.arguments?.getInt("userId") ?: 0)
    // Unknown intent names fall back to the default login flow.
    val entryIntent = when (intentName) {
        "sms" -> LoginEntryIntent.SmsOnly
        "add_existing" -> LoginEntryIntent.AddExisting
        "create_new" -> LoginEntryIntent.CreateNew
        "new_phone" -> LoginEntryIntent.CreateWithNewPhone
        else -> LoginEntryIntent.Default
    }
    // The completion lambda captures more values than the other callbacks, so its remember keys
    // cover all of them. A change in userId, intent or entry rebuilds it, so it never reports with
    // stale values.
    val onComplete: () -> Unit = remember(scope, controller, userId, entryIntent, entry) { { loginCompleted(scope, userId, entryIntent, controller, entry) } }
    val onPopBack: () -> Unit = remember(controller) { { loginPopBack(controller) } }
    val onOpenCompany: (Int) -> Unit = remember(controller) { { companyId -> loginOpenCompany(controller, companyId) } }
    val onDismiss: () -> Unit = remember(controller, entry) { { loginDismissed(controller, entry) } }
    LoginScreen(onComplete, onPopBack, onOpenCompany, entryIntent, userId, onDismiss = onDismiss)
}
