/*
 * Hosts the app's navigation root: it builds the NavHost starting at the home route and hands the
 * shared callbacks, city and token state to telreliaNavGraph. A one-time read of the token flow
 * sets hasResolvedAuth, and that flag gates the city lookup, the notification permission request
 * and launch-intent routing. Protected actions and notification taps go to login while the
 * collected token is blank. The home root uses a two-press back gesture to exit, and launch
 * intents are de-duplicated through a saved key.
 */
package com.telrelia.app.ui.navigation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.repository.PublishRepository
import com.telrelia.app.ui.components.AppToastHost
import com.telrelia.app.util.AppNotificationHelper
import com.telrelia.app.util.LocationHelper
import kotlinx.coroutines.flow.first

@Composable
fun AppNav(intent: Intent? = null) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val publishRepo = remember { PublishRepository() }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Starts blank before the first emission, so it looks the same as logged out until
    // hasResolvedAuth turns true.
    val token by TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    var hasResolvedAuth by remember { mutableStateOf(false) }
    var lastExitBackPressAt by rememberSaveable { mutableLongStateOf(0L) }
    var lastHandledNotificationRoute by rememberSaveable { mutableStateOf("") }
    val route = backStackEntry?.destination?.route
    val resolvedStartDestination = "home"
    val isHomeRoot = route == "home"
    var currentCity by remember { mutableStateOf<String?>(null) }
    var currentCityCode by remember { mutableStateOf<Long?>(null) }
    val locationText = LocationHelper.getDisplayText(currentCity)

    // Notification permission launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Toast.makeText(context, "未开启通知权限，可在系统设置中开启", Toast.LENGTH_SHORT).show()
        }
    }

    // 等待令牌首次读取完成（成功或失败）后再标记登录态已就绪
    LaunchedEffect(Unit) {
        // first() suspends until the token store emits once; a failure is swallowed so the auth
        // gate still opens.
        try {
            TelreliaApp.instance.tokenStore.tokenFlow.first()
        } catch (_: Throwable) {
        }
        hasResolvedAuth = true
    }

    // 优先使用已保存的城市，否则通过定位获取当前城市
    LaunchedEffect(context, hasResolvedAuth) {
        if (!hasResolvedAuth) {
            return@LaunchedEffect
        }
        // A read failure is treated as no saved city, so the lookup falls back to live location.
        val storedCity = try {
            TelreliaApp.instance.appPrefsStore.getLocationCity()
        } catch (_: Throwable) {
            null
        }
        if (storedCity != null) {
            currentCity = storedCity.name
            // A saved code of zero or below becomes null, so the graph only ever sees positive
            // city codes.
            currentCityCode = storedCity.code?.takeIf { it > 0L }
            return@LaunchedEffect
        }
        // A city found by location carries no code, so currentCityCode is cleared.
        val cityName = LocationHelper.getCurrentCity(context)
        currentCity = cityName
        currentCityCode = null
    }

    // Android 13+ 在登录后申请通知权限。
    LaunchedEffect(token, hasResolvedAuth) {
        // Asks only after auth has resolved, the user is logged in and the device is on API 33 or
        // higher, where POST_NOTIFICATIONS is a runtime permission. It re-runs whenever the token
        // changes.
        if (!hasResolvedAuth || token.isBlank() || Build.VERSION.SDK_INT < 33) return@LaunchedEffect
        if (!AppNotificationHelper.canPost(context)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Any target route becomes the login route while the token is blank. launchSingleTop keeps
    // repeated taps from stacking copies.
    val onOpenRoute: (String) -> Unit = { target ->
        if (token.isBlank()) {
            navController.navigate(Routes.login()) { launchSingleTop = true }
        } else {
            navController.navigate(target) { launchSingleTop = true }
        }
    }

    // The only navigation here without a login check or launchSingleTop.
    val onJobSearchClick: () -> Unit = {
        navController.navigate(Routes.jobSearch())
    }

    val onMessagesClick: () -> Unit = {
        if (token.isBlank()) {
            navController.navigate(Routes.login()) { launchSingleTop = true }
        } else {
            navigateRootTab(navController, "mine/messages")
        }
    }

    val onNotificationsClick: () -> Unit = {
        navController.navigate("mine/notifications") { launchSingleTop = true }
    }

    val onLoginExpired: () -> Unit = {
        Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
        navController.navigate(Routes.login()) { launchSingleTop = true }
    }

    BackHandler(enabled = isHomeRoot) {
        val now = SystemClock.elapsedRealtime()
        // Example: a press at 10,000 ms followed by one at 11,500 ms differs by 1,500, which is at
        // most 2,000, so the task finishes. A second press at 12,500 ms instead shows the toast
        // again and becomes the new reference. The initial 0 compares against time since boot.
        if (now - lastExitBackPressAt <= 2_000L) {
            (context as? Activity)?.finishAndRemoveTask()
            return@BackHandler
        }

        lastExitBackPressAt = now
        Toast.makeText(context, "再按一次退出知会首", Toast.LENGTH_SHORT).show()
    }

    // Leaving home clears the timestamp, so a press made before leaving cannot pair with one made
    // after returning.
    LaunchedEffect(isHomeRoot) {
        if (!isHomeRoot) {
            lastExitBackPressAt = 0L
        }
    }

    // Keyed on the token as well, so the effect re-runs after login. The saved routeKey then stops
    // an intent that was already handled from routing a second time.
    LaunchedEffect(intent, hasResolvedAuth, token) {
        if (!hasResolvedAuth) {
            return@LaunchedEffect
        }

        val launchIntent = intent ?: return@LaunchedEffect
        // Joins the intent's hash with every field that routing reads, so a new intent carrying
        // the same fields still counts as new.
        val routeKey = "${launchIntent.hashCode()}|${launchIntent.dataString.orEmpty()}|${AppNotificationHelper.conversationIdFromIntent(launchIntent)}|${AppNotificationHelper.openTargetFromIntent(launchIntent)}|${AppNotificationHelper.inviteIdFromIntent(launchIntent)}|${AppNotificationHelper.shouldOpenFromNotification(launchIntent)}"
        if (routeKey == lastHandledNotificationRoute) {
            return@LaunchedEffect
        }

        if (launchIntent.action == Intent.ACTION_VIEW && launchIntent.data != null) {
            BehaviorTracker.track("deep_link_open", mapOf("uri" to launchIntent.data.toString()))
            // A deep link is recorded as handled and routed by the graph whether or not the user
            // is logged in.
            navController.handleDeepLink(launchIntent)
            lastHandledNotificationRoute = routeKey
            return@LaunchedEffect
        }

        if (!AppNotificationHelper.shouldOpenFromNotification(launchIntent)) {
            return@LaunchedEffect
        }

        // Marked handled before the login check, so a notification opened while logged out goes
        // only to login and is not replayed once the token arrives.
        lastHandledNotificationRoute = routeKey

        // 未登录时先跳转登录
        if (token.isBlank()) {
            navController.navigate(Routes.login()) { launchSingleTop = true }
            return@LaunchedEffect
        }

        val conversationId = AppNotificationHelper.conversationIdFromIntent(launchIntent)
        val openTarget = AppNotificationHelper.openTargetFromIntent(launchIntent)
        // Branch order matters: an invite target wins over a conversation id, and a positive
        // conversation id opens the chat even without the chat target. Anything else falls back to
        // the messages tab.
        when {
            openTarget == "company_invite" -> {
                val inviteId = AppNotificationHelper.inviteIdFromIntent(launchIntent)
                // A missing or non-positive invite id falls back to the messages tab instead of
                // opening a detail screen.
                if (inviteId > 0L) {
                    navController.navigate(Routes.companyInviteDetail(inviteId)) { launchSingleTop = true }
                } else {
                    navigateRootTab(navController, "mine/messages")
                }
            }
            conversationId > 0L || openTarget == "chat" -> {
                if (conversationId > 0L) navController.navigate(Routes.chat(conversationId)) { launchSingleTop = true }
                else navigateRootTab(navController, "mine/messages")
            }
            openTarget == "notifications" -> navController.navigate("mine/notifications") { launchSingleTop = true }
            else -> navigateRootTab(navController, "mine/messages")
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // All transitions are None, so screen changes are instant in both directions.
        NavHost(
            navController = navController,
            startDestination = resolvedStartDestination,
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            telreliaNavGraph(
                navController = navController,
                onJobSearchClick = onJobSearchClick,
                locationText = locationText,
                onNotificationsClick = onNotificationsClick,
                onOpenRoute = onOpenRoute,
                onMessagesClick = onMessagesClick,
                appContext = context,
                onLoginExpired = onLoginExpired,
                token = token,
                scope = scope,
                currentCityCode = currentCityCode,
                currentCity = currentCity,
                authReady = hasResolvedAuth,
            )
        }

        // Declared after the NavHost, so toasts draw above every screen in the Box.
        AppToastHost()
    }
}
