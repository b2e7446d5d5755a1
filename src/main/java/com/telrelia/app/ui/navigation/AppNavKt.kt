/*
 * Hosts the app's navigation root: it builds the NavHost starting at the home route and hands the
 * shared callbacks, city and token state to appNavHost. A one-time read of the token flow
 * sets hasResolvedAuth, and that flag gates the city lookup, the notification permission request
 * and launch-intent routing. Protected actions and notification taps go to login while the
 * collected token is blank. The home root uses a two-press back gesture to exit, and launch
 * intents are de-duplicated through a saved key.
 */
package com.telrelia.app.ui.navigation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLinkDslBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.ComplaintTargetType
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.cache.RefundDetailCache
import com.telrelia.app.data.repository.MessageRepository
import com.telrelia.app.data.repository.PublishRepository
import com.telrelia.app.ui.address.AddressEditScreen
import com.telrelia.app.ui.address.AddressEditViewModel
import com.telrelia.app.ui.address.AddressListScreen
import com.telrelia.app.ui.address.setPickedAddress
import com.telrelia.app.ui.chat.ChatPickInfoScreen
import com.telrelia.app.ui.chat.ChatScreen
import com.telrelia.app.ui.company.CompanyEditFormViewModel
import com.telrelia.app.ui.company.CompanyFormScreen
import com.telrelia.app.ui.company.CompanyInviteDetailScreen
import com.telrelia.app.ui.company.CompanyScreen
import com.telrelia.app.ui.company.CompanyViewModel
import com.telrelia.app.ui.company.CompanyViewModelFactory
import com.telrelia.app.ui.company.UserProfileScreen
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.AppToastHost
import com.telrelia.app.ui.debug.CrashLogScreen
import com.telrelia.app.ui.detail.DetailScreen
import com.telrelia.app.ui.detail.DetailViewModel
import com.telrelia.app.ui.detail.DetailViewModelFactory
import com.telrelia.app.ui.home.HomeScreen
import com.telrelia.app.ui.home.HomeViewModel
import com.telrelia.app.ui.location.LocationPickerResultKeys
import com.telrelia.app.ui.location.LocationPickerScreen
import com.telrelia.app.ui.location.LocationRecommendScreen
import com.telrelia.app.ui.location.LocationRecommendViewModel
import com.telrelia.app.ui.location.PickedRegion
import com.telrelia.app.ui.location.RegionPickerScreen
import com.telrelia.app.ui.location.RegionPickerViewModel
import com.telrelia.app.ui.location.setPickedRegion
import com.telrelia.app.ui.login.LoginEntryIntent
import com.telrelia.app.ui.login.LoginScreen
import com.telrelia.app.ui.message.MessageCenterScreen
import com.telrelia.app.ui.message.MessageHubScreen
import com.telrelia.app.ui.message.MessageSettingsScreen
import com.telrelia.app.ui.mine.AboutScreen
import com.telrelia.app.ui.mine.AccountManagementScreen
import com.telrelia.app.ui.mine.BrowseHistoryScreen
import com.telrelia.app.ui.mine.ChangePhoneScreen
import com.telrelia.app.ui.mine.DeleteAccountScreen
import com.telrelia.app.ui.mine.FavoritesScreen
import com.telrelia.app.ui.mine.FeedbackDetailScreen
import com.telrelia.app.ui.mine.FeedbackListScreen
import com.telrelia.app.ui.mine.FeedbackSubmitScreen
import com.telrelia.app.ui.mine.MINE_PROFILE_REFRESH_KEY
import com.telrelia.app.ui.mine.MineScreen
import com.telrelia.app.ui.mine.MyPublishScreen
import com.telrelia.app.ui.mine.MyPublishViewModel
import com.telrelia.app.ui.mine.PayeeBindScreen
import com.telrelia.app.ui.mine.PrivacyPermissionScreen
import com.telrelia.app.ui.mine.ProfileEditScreen
import com.telrelia.app.ui.mine.RegisterMethodScreen
import com.telrelia.app.ui.mine.SettingsScreen
import com.telrelia.app.ui.mine.SwitchAccountScreen
import com.telrelia.app.ui.order.BillListScreen
import com.telrelia.app.ui.order.GenerateOrderScreen
import com.telrelia.app.ui.order.OrderDetailScreen
import com.telrelia.app.ui.order.OrderListScreen
import com.telrelia.app.ui.order.OrderPayScreen
import com.telrelia.app.ui.order.OrderRefundDetailScreen
import com.telrelia.app.ui.order.OrderRefundEvidenceNav
import com.telrelia.app.ui.order.OrderRefundEvidenceScreen
import com.telrelia.app.ui.order.OrderRefundRejectReturnScreen
import com.telrelia.app.ui.order.OrderRefundRejectScreen
import com.telrelia.app.ui.order.OrderRefundScreen
import com.telrelia.app.ui.order.OrderSearchScreen
import com.telrelia.app.ui.order.orderKey
import com.telrelia.app.ui.order.setPayeeBound
import com.telrelia.app.ui.publish.PublishFormScreen
import com.telrelia.app.ui.publish.PublishFormViewModel
import com.telrelia.app.ui.publish.PublishFormViewModelFactory
import com.telrelia.app.ui.publish.PublishSelectScreen
import com.telrelia.app.ui.quote.QuoteHistoryScreen
import com.telrelia.app.ui.search.SearchCategory
import com.telrelia.app.ui.search.SearchResultScreen
import com.telrelia.app.ui.search.SearchResultViewModel
import com.telrelia.app.ui.search.SearchResultViewModelFactory
import com.telrelia.app.ui.search.SearchScreen
import com.telrelia.app.ui.video.VideoPlayerScreen
import com.telrelia.app.ui.web.ProtocolScreen
import com.telrelia.app.ui.web.WebViewScreen
import com.telrelia.app.util.AppLinkHandlers
import com.telrelia.app.util.AppLinkRouter
import com.telrelia.app.util.AppNotificationHelper
import com.telrelia.app.util.CustomerServiceHelper
import com.telrelia.app.util.DeepLinks
import com.telrelia.app.util.LocationHelper
import com.telrelia.app.util.OneClickLoginLauncher
import com.telrelia.app.util.findComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun AppNav(intent: Intent? = null) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val publishRepo = remember { PublishRepository() }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Starts blank before the first emission, so it looks the same as logged out until
    // hasResolvedAuth turns true.
    val tokenState = TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    val token by tokenState
    // Held as a state object so the graph's login gates read the same flag.
    val authReadyState = remember { mutableStateOf(false) }
    var hasResolvedAuth by authReadyState
    var lastExitBackPressAt by rememberSaveable { mutableLongStateOf(0L) }
    var lastHandledNotificationRoute by rememberSaveable { mutableStateOf("") }
    // Not saved: it is null after a restore, so only the saved key decides for the restored intent.
    var lastHandledIntent by remember { mutableStateOf<Intent?>(null) }
    val route = backStackEntry?.destination?.route
    val resolvedStartDestination = "home"
    val isHomeRoot = route == "home"
    // The graph's region picker and nearby tab read and write these same state objects.
    val currentCityState = remember { mutableStateOf("") }
    var currentCity by currentCityState
    val currentCityCodeState = remember { mutableStateOf<Long?>(null) }
    var currentCityCode by currentCityCodeState
    val currentProvinceState = remember { mutableStateOf("") }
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
        currentCity = cityName.orEmpty()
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
        navController.navigate(Routes.search())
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

    // Dock tabs: Companies opens home on its company section, the others switch the root tab.
    val onSelectTab: (HomeTab) -> Unit = { tab ->
        when (tab) {
            HomeTab.Home -> navigateRootTab(navController, "home")
            HomeTab.Companies -> {
                navigateRootTab(navController, "home")
                runCatching { navController.getBackStackEntry("home").savedStateHandle[HOME_SELECT_COMPANIES_KEY] = true }
            }
            HomeTab.Location -> onLocationTab(navController)
            HomeTab.Messages -> onMessagesTab(navController, tokenState)
            HomeTab.Mine -> onMineTab(navController)
        }
    }

    // Pull-to-refresh on the tabs and a paid order refresh the unread count the docks show.
    val onRefresh: () -> Unit = {
        if (token.isNotBlank()) {
            scope.launch { runCatching { MessageRepository().refreshUnreadCount(force = true) } }
        }
    }

    val onRequestNotificationPermission: () -> Unit = {
        if (Build.VERSION.SDK_INT >= 33 && !AppNotificationHelper.canPost(context)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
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
        // Joins every field that routing reads. The remembered intent object lets a new intent
        // carrying the same fields still count as new.
        val routeKey = "${launchIntent.dataString.orEmpty()}|${AppNotificationHelper.conversationIdFromIntent(launchIntent)}|${AppNotificationHelper.openTargetFromIntent(launchIntent)}|${AppNotificationHelper.inviteIdFromIntent(launchIntent)}|${AppNotificationHelper.shouldOpenFromNotification(launchIntent)}"
        if (routeKey == lastHandledNotificationRoute && (lastHandledIntent == null || lastHandledIntent === launchIntent)) {
            lastHandledIntent = launchIntent
            return@LaunchedEffect
        }

        if (launchIntent.action == Intent.ACTION_VIEW && launchIntent.data != null) {
            BehaviorTracker.track("deep_link_open", mapOf("uri" to launchIntent.data.toString()))
            // A deep link is recorded as handled and routed by the graph whether or not the user
            // is logged in.
            navController.handleDeepLink(launchIntent)
            lastHandledNotificationRoute = routeKey
            lastHandledIntent = launchIntent
            return@LaunchedEffect
        }

        if (!AppNotificationHelper.shouldOpenFromNotification(launchIntent)) {
            return@LaunchedEffect
        }

        // Marked handled before the login check, so a notification opened while logged out goes
        // only to login and is not replayed once the token arrives.
        lastHandledNotificationRoute = routeKey
        lastHandledIntent = launchIntent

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
            appNavHost(
                controller = navController,
                onJobSearchClick = onJobSearchClick,
                locationText = locationText,
                onNotificationsClick = onNotificationsClick,
                onOpenRoute = onOpenRoute,
                onMessagesClick = onMessagesClick,
                context = context,
                onLoginExpired = onLoginExpired,
                userState = tokenState,
                scope = scope,
                currentCityCode = currentCityCodeState,
                cityState = currentCityState,
                authReadyState = authReadyState,
                onBack = { navController.popBackSafely() },
                currentRoute = route.orEmpty(),
                onOpenPublish = { onPublishEntry(navController, tokenState, "dock") },
                onSelect = onSelectTab,
                onRefresh = onRefresh,
                onRequestNotificationPermission = onRequestNotificationPermission,
                provinceState = currentProvinceState,
            )
        }

        // Declared after the NavHost, so toasts draw above every screen in the Box.
        AppToastHost()
    }
}

/*
 * Registers every screen of the app on the navigation graph, mapping each route string, with its
 * path and query arguments, to a route composable. The host passes in shared state (the user, the
 * auth-ready flag, the chosen province and city, and a coroutine scope), and screens read
 * userState.value when they compose. Screens hand results back by writing into another back stack
 * entry's savedStateHandle and then popping, so the caller finds the value when it resumes. Moves
 * to other screens go through safeNavigate or safeNavigateToHome with a Context. Bottom tab routes
 * turn off every enter, exit and pop transition, so switching tabs swaps the screen with no
 * animation.
 */

// Registers every app destination on the nav graph.
fun NavGraphBuilder.appNavHost(
  controller: NavHostController,
  onBack: () -> Unit,
  currentRoute: String,
  onOpenPublish: () -> Unit,
  onSelect: (HomeTab) -> Unit,
  onRefresh: () -> Unit,
  context: Context,
  onRequestNotificationPermission: () -> Unit,
  userState: State<String>,
  scope: CoroutineScope,
  provinceState: MutableState<String>,
  cityState: MutableState<String>,
  authReadyState: MutableState<Boolean>,
  onJobSearchClick: () -> Unit,
  locationText: String,
  onNotificationsClick: () -> Unit,
  onOpenRoute: (String) -> Unit,
  onMessagesClick: () -> Unit,
  onLoginExpired: () -> Unit,
  currentCityCode: MutableState<Long?>,
) {
  // Bottom tab destinations carry their own enter/exit transitions.
  composable(
        route = "home",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
      ) { entry ->
        HomeRoute(
          navController = controller,
          onBack = onBack,
          currentRoute = currentRoute,
          onOpenPublish = onOpenPublish,
          onSelectTab = onSelect,
          onRefresh = onRefresh,
          context = context,
          onRequestNotificationPermission = onRequestNotificationPermission,
          cityName = cityState.value,
          onMessagesClick = onMessagesClick,
        )
      }

      // Tab destination with transitions disabled, like home. It reads userState.value inside the
      // composable, so a change to the user state recomposes this screen with the new value.
      composable(
        route = "mine",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
      ) { entry ->
        MineRoute(
          navController = controller,
          user = userState.value,
          onBack = onBack,
          currentRoute = currentRoute,
          onSelectTab = onSelect,
          onRefresh = onRefresh,
          onOpenPublish = onOpenPublish,
          locationText = locationText,
          onOpenRoute = onOpenRoute,
          onMessagesClick = onMessagesClick,
        )
      }

      // Gets the same provinceState and cityState that the region picker writes to. A region
      // chosen there is already in these states when this screen shows again. No view model
      // instance is passed (viewModel = null).
      composable(
        route = "location_recommend",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
      ) { entry ->
        AppLocationRecommendRoute(
          navController = controller,
          viewModel = null,
          showPageTitle = false,
          onOpenPublish = onOpenPublish,
          onSelectTab = onSelect,
          onRefresh = onRefresh,
          scope = scope,
          currentRoute = currentRoute,
          provinceState = provinceState,
          cityState = cityState,
          cityCodeState = currentCityCode,
          onMessagesClick = onMessagesClick,
        )
      }

      // The optional national query argument has no declared type, so it is a string. It defaults
      // to "" when the route is opened without it.
      composable(
        route = "region_picker?national={national}",
        arguments = listOf(navArgument("national") { defaultValue = "" }),
      ) { entry ->
        val ctx = androidx.compose.ui.platform.LocalContext.current
        // The picker writes the choice in two ways. Storage writes are launched in the host scope
        // and run on their own. The in-memory city and province states are set at once, before
        // popping, so the screen underneath sees the new region on return without waiting for
        // storage. The host scope is used because it outlives this entry after the pop.
        RegionPickerRoute(
          onBack = { controller.popBackStack() },
          onRegionSelected = { region ->
            scope.launch {
              // Each storage write needs the Context read from LocalContext while composing,
              // because the launched block runs outside composition.
              com.telrelia.app.data.repository.AppRepositories.setSelectedProvince(ctx, region.provinceName)
              com.telrelia.app.data.repository.AppRepositories.setSelectedCity(ctx, region.cityName)
              // The national display name is stored from region.cityName, the same value that was
              // stored as the city.
              com.telrelia.app.data.repository.AppRepositories.setSelectedNationalDisplayName(ctx, region.cityName)
              // The city AppNav reads back at the next start.
              setLocationCity(region.cityName, region.cityCode)
            }
            cityState.value = region.cityName
            provinceState.value = region.provinceName
            currentCityCode.value = region.cityCode
            // The screen that opened the picker (search results) reads the region from its entry.
            controller.previousBackStackEntry?.savedStateHandle?.setPickedRegion(region)
            controller.popBackStack()
          },
          savedStateHandle = entry.savedStateHandle,
          viewModel = null,
        )
      }

      // Messages tab, with transitions disabled like the other tabs. It gets authReadyState so
      // it can send a logged-out user to login once auth is ready.
      composable(
        route = "mine/messages",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
      ) { entry ->
        MineMessagesRoute(
          controller,
          user = userState.value,
          onBack = onBack,
          currentRoute = currentRoute,
          onOpenPublish = onOpenPublish,
          onSelectTab = onSelect,
          authReadyState = authReadyState,
          cityName = locationText,
          onNotificationsClick = onNotificationsClick,
          onSearch = onJobSearchClick,
        )
      }

      // Closes by popping its own entry rather than calling the host's onBack.
      composable("mine/messages/settings") { entry ->
        MineMessagesSettingsRoute(
          navController = controller,
          onBack = { controller.popBackStack() },
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Gets onRequestNotificationPermission, the same callback the home tab gets, so both screens
      // ask for the permission through the host.
      composable("mine/notifications") { entry ->
        MineNotificationsRoute(
          controller = controller,
          user = userState.value,
          onSelectTab = onSelect,
          onRequestNotificationPermission = onRequestNotificationPermission,
          authReadyState = authReadyState,
          onOpenPublish = onOpenPublish,
        )
      }

      // conversationId is a required Long path argument with no default, so a route without a
      // numeric id does not match this destination.
      composable(
        route = "chat/{conversationId}",
        arguments = listOf(navArgument("conversationId") { type = NavType.LongType }),
      ) { entry ->
        val ctx = LocalContext.current
        // Falls back to 0L only if the entry has no arguments bundle.
        val conversationId = entry.arguments?.getLong("conversationId") ?: 0L
        // Each callback builds a route to another destination in this graph. For example,
        // onOpenAddress with pickerMode true goes to "mine/addresses?select=1", which the
        // addresses destination treats as picker mode. onOpenVideo URL-encodes the link with UTF-8
        // because it goes into a query string. Unencoded "&" or "?" characters in it would be read
        // as separate route parameters.
        ChatRoute(
          navController = controller,
          conversationId = conversationId,
          onBack = { controller.popBackStack() },
          onOpenProductDetail = { infoId ->
            controller.safeNavigate(ctx, "detail/$infoId?source=chat")
          },
          onOpenAddress = { addressId, pickerMode ->
            controller.safeNavigate(
              ctx,
              "mine/addresses?select=${if (pickerMode) "1" else "0"}",
            )
          },
          onOpenCompany = { companyId ->
            controller.safeNavigate(ctx, "company/$companyId?autoContact=false&source=chat")
          },
          onOpenVideo = { videoUrl ->
            val encoded = java.net.URLEncoder.encode(videoUrl, "UTF-8")
            controller.safeNavigate(ctx, "video?url=$encoded")
          },
          onOpenPickInfo = {
            controller.safeNavigate(ctx, "chat/$conversationId/pick_info")
          },
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Sits under the chat path and takes the same Long conversationId, so "chat/42/pick_info"
      // belongs to conversation 42.
      composable(
        route = "chat/{conversationId}/pick_info",
        arguments = listOf(navArgument("conversationId") { type = NavType.LongType }),
      ) { entry ->
        val ctx = LocalContext.current
        // When a product is picked, the stack pops back to the chat destination, matched by its
        // route pattern with inclusive = false, so chat stays on the stack. currentBackStackEntry
        // is then the chat entry, and the send-card request goes into its savedStateHandle. The
        // order matters: setting the value before the pop would put it on the pick-info entry,
        // which is about to be discarded.
        PickInfoRoute(
          navController = controller,
          conversationId = entry.arguments?.getLong("conversationId") ?: 0L,
          onBack = { controller.popBackStack() },
          onNavigateToPublish = { controller.safeNavigate(ctx, "publish/form?infoType=product") },
          onPickedProductChat = { infoId, infoType, version ->
            controller.popBackStack("chat/{conversationId}", inclusive = false, saveState = false)
            controller.currentBackStackEntry?.savedStateHandle?.set(
              com.telrelia.app.ui.page.chat.CHAT_SEND_INFO_CARD_REQUEST_KEY,
              com.telrelia.app.ui.page.chat.ChatSendInfoCardRequest(
                infoId = infoId,
                infoType = infoType,
                version = version,
              ),
            )
          },
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // On success it sets MINE_ALBUM_RELOAD_REQUEST_KEY to 1L on the previous entry and then
      // pops. previousBackStackEntry must be read before the pop, because afterwards it points at
      // a different entry.
      composable("mine/add_company") { entry ->
        MineAddCompanyRoute(
          navController = controller,
          onBack = { controller.popBackStack() },
          onCompanyAdded = {
            controller.previousBackStackEntry?.savedStateHandle?.set(MINE_ALBUM_RELOAD_REQUEST_KEY, 1L)
            controller.popBackStack()
          },
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // companyId is a required Long path argument. On save it sends the same reload signal to the
      // previous entry as adding a company does.
      composable(
        route = "mine/company_edit/{companyId}",
        arguments = listOf(navArgument("companyId") { type = NavType.LongType }),
      ) { entry ->
        MineCompanyEditRoute(
          navController = controller,
          companyId = entry.arguments?.getLong("companyId") ?: 0L,
          onBack = { controller.popBackStack() },
          onSaved = {
            controller.previousBackStackEntry?.savedStateHandle?.set(MINE_ALBUM_RELOAD_REQUEST_KEY, 1L)
            controller.popBackStack()
          },
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // inviteId is a required Long. A missing arguments bundle falls back to 0L.
      composable(
        route = "company/invite/{inviteId}",
        arguments = listOf(navArgument("inviteId") { type = NavType.LongType }),
      ) { entry ->
        val ctx = LocalContext.current
        // Switch-account and register-method open the "mine/switch_account" and
        // "mine/register_method" destinations below. Opening a company adds source=company_invite
        // and autoContact=false.
        CompanyInviteRoute(
          navController = controller,
          inviteId = entry.arguments?.getLong("inviteId") ?: 0L,
          onBack = { controller.popBackStack() },
          onOpenCompany = { targetCompanyId ->
            controller.safeNavigate(ctx, "company/$targetCompanyId?autoContact=false&source=company_invite")
          },
          onChangeAccount = { controller.safeNavigate(ctx, "mine/switch_account") },
          onRegisterAccount = { controller.safeNavigate(ctx, "mine/register_method") },
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // intent is a string path argument that defaults to "login". userId is a Long query argument
      // that defaults to 0L. Only the controller is passed in, and the arguments stay on the back
      // stack entry.
      composable(
        route = "login/{intent}?userId={userId}",
        arguments = listOf(
          navArgument("intent") { defaultValue = "login" },
          navArgument("userId") { type = NavType.LongType; defaultValue = 0L },
        ),
      ) { entry -> LoginRoute(navController = controller) }

      composable(
        route = "detail/{infoId}?source={source}",
        arguments = listOf(
          navArgument("infoId") { type = NavType.LongType },
          navArgument("source") { nullable = true },
        ),
        deepLinks = listOf(
          navDeepLink { uriPattern = "telrelia://detail/{infoId}?source={source}" },
          navDeepLink { infoDeepLink() },
        ),
      ) { entry ->
        DetailRoute(
          navController = controller,
          onSelectTab = onSelect,
          savedStateHandle = entry.savedStateHandle,
          viewModel = null,
        )
      }

      // autoContact and source have no declared type, so they are nullable strings, not booleans.
      // Callers here pass autoContact=false as text. The deep link mirrors the route shape.
      composable(
        route = "company/{companyId}?autoContact={autoContact}&source={source}",
        arguments = listOf(
          navArgument("companyId") { type = NavType.LongType },
          navArgument("autoContact") { nullable = true },
          navArgument("source") { nullable = true },
        ),
        deepLinks = listOf(
          navDeepLink { uriPattern = "telrelia://company/{companyId}?autoContact={autoContact}&source={source}" },
          navDeepLink { uriPattern = DeepLinks.COMPANY_URI_PATTERN },
        ),
      ) { entry ->
        val ctx = LocalContext.current
        // Going to the home company page first selects the Companies tab through onSelect and then
        // navigates to home.
        CompanyRoute(
          navController = controller,
          onSelectTab = onSelect,
          onOpenHomeCompanyPage = {
            onSelect(HomeTab.Companies)
            controller.safeNavigateToHome(ctx)
          },
          onOpenPublish = onOpenPublish,
          viewModel = null,
        )
      }

      // The url argument defaults to "". The chat screen opens this route with a URL-encoded link.
      composable(
        route = "video?url={url}",
        arguments = listOf(navArgument("url") { defaultValue = "" }),
      ) { entry ->
        VideoRoute(navController = controller)
      }

      // city_code is an Int that defaults to 0, and the other three arguments are strings that
      // default to "". So "search" with no query string still matches.
      composable(
        route = "search?q={q}&type={type}&city_code={city_code}&city_name={city_name}",
        arguments = listOf(
          navArgument("q") { defaultValue = "" },
          navArgument("type") { defaultValue = "" },
          navArgument("city_code") { type = NavType.IntType; defaultValue = 0 },
          navArgument("city_name") { defaultValue = "" },
        ),
      ) { entry -> SearchRoute(navController = controller) }

      // Declares the same four arguments as the search route, so one query can be carried from
      // search to its results.
      composable(
        route = "search/result?q={q}&type={type}&city_code={city_code}&city_name={city_name}",
        arguments = listOf(
          navArgument("q") { defaultValue = "" },
          navArgument("type") { defaultValue = "" },
          navArgument("city_code") { type = NavType.IntType; defaultValue = 0 },
          navArgument("city_name") { defaultValue = "" },
        ),
      ) { entry -> SearchResultRoute(navController = controller) }

      // Passes the current user, read when the entry composes.
      composable("publish") { entry ->
        PublishRoute(navController = controller, viewModel = null, user = userState.value)
      }

      // infoType defaults to "company" and infoId defaults to 0L. The pick-info screen opens this
      // route with infoType=product and no infoId, so that form gets infoId 0.
      composable(
        route = "publish/form?infoType={infoType}&infoId={infoId}",
        arguments = listOf(
          navArgument("infoType") { defaultValue = "company" },
          navArgument("infoId") { type = NavType.LongType; defaultValue = 0L },
        ),
      ) { entry -> PublishFormRoute(navController = controller, viewModel = null) }

      // Gets onSelect so this screen can switch the home tab.
      composable("mine/my_publish") { entry ->
        MyPublishRoute(
          navController = controller,
          viewModel = null,
          user = userState.value,
          onSelectTab = onSelect,
        )
      }

      // Passes the controller and the current user.
      composable("mine/favorites") { entry ->
        FavoritesRoute(navController = controller, user = userState.value)
      }

      // Passes the controller and the current user.
      composable("mine/browse_history") { entry ->
        BrowseHistoryRoute(navController = controller, user = userState.value)
      }

      // The tab query argument defaults to "all" when no tab is given.
      composable(
        route = "mine/orders?tab={tab}",
        arguments = listOf(navArgument("tab") { defaultValue = "all" }),
      ) { entry ->
        OrdersRoute(
          navController = controller,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // The q argument defaults to "", so the screen opens with an empty search.
      composable(
        route = "mine/orders/search?q={q}",
        arguments = listOf(navArgument("q") { defaultValue = "" }),
      ) { entry ->
        OrderSearchRoute(
          navController = controller,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Passes the controller, the user and authReadyState.
      composable("mine/bills") { entry ->
        BillsRoute(
          navController = controller,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // The select argument is a string that defaults to "0". isSelect is true only for the exact
      // text "1".
      composable(
        route = "mine/addresses?select={select}",
        arguments = listOf(navArgument("select") { defaultValue = "0" }),
      ) { entry ->
        val isSelect = entry.arguments?.getString("select") == "1"
        // The entry's savedStateHandle is passed through so the screen can read its own stored
        // state.
        AddressesRoute(
          navController = controller,
          savedStateHandle = entry.savedStateHandle,
          onAddressSelected = { addrId: Long ->
            // Only report the pick back when opened in picker mode
            if (isSelect) {
              // The chosen id goes to the previous entry under "pickerSelectedAddressId", read
              // before the pop so it reaches the screen that opened the picker. When not in picker
              // mode, choosing an address does nothing here.
              controller.previousBackStackEntry?.savedStateHandle?.set("pickerSelectedAddressId", addrId)
              controller.popBackStack()
            }
          },
          viewModel = null,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // addressId is a string argument that defaults to "".
      composable(
        route = "mine/addresses/edit?addressId={addressId}",
        arguments = listOf(navArgument("addressId") { defaultValue = "" }),
      ) { entry ->
        AddressEditRoute(
          navController = controller,
          viewModel = null,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Closes by popping its own entry.
      composable("mine/payee") { entry ->
        PayeeDetailsRoute(
          navController = controller,
          onBack = { controller.popBackStack() },
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // orderNo defaults to "" and refundId defaults to -1L. onOrderPaid is the host's onRefresh,
      // so paying an order refreshes through the same callback the tabs use.
      composable(
        route = "order/{orderNo}?refundId={refundId}",
        arguments = listOf(
          navArgument("orderNo") { defaultValue = "" },
          navArgument("refundId") { type = NavType.LongType; defaultValue = -1L },
        ),
      ) { entry ->
        OrderDetailRoute(
          navController = controller,
          onOrderPaid = onRefresh,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      composable(
        route = "order/{orderNo}/refund/detail?refundId={refundId}",
        arguments = listOf(
          navArgument("orderNo") { defaultValue = "" },
          navArgument("refundId") { type = NavType.LongType; defaultValue = -1L },
        ),
      ) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        // The -1L fallback matches the declared default, so a refund screen sees -1 whether
        // refundId was left out or the bundle is missing.
        val refundId = entry.arguments?.getLong("refundId") ?: -1L
        RefundDetailRoute(
          orderNo = orderNo,
          refundId = refundId,
          navController = controller,
          onOrderCompleted = onRefresh,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Apply-for-refund route. It reads orderNo and refundId itself and passes them on
      // explicitly.
      composable(
        route = "order/{orderNo}/refund?refundId={refundId}",
        arguments = listOf(
          navArgument("orderNo") { defaultValue = "" },
          navArgument("refundId") { type = NavType.LongType; defaultValue = -1L },
        ),
      ) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        val refundId = entry.arguments?.getLong("refundId") ?: -1L
        RefundApplyRoute(
          orderNo = orderNo,
          navController = controller,
          refundId = refundId,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Evidence route with the same argument handling as the apply route.
      composable(
        route = "order/{orderNo}/refund/evidence?refundId={refundId}",
        arguments = listOf(
          navArgument("orderNo") { defaultValue = "" },
          navArgument("refundId") { type = NavType.LongType; defaultValue = -1L },
        ),
      ) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        val refundId = entry.arguments?.getLong("refundId") ?: -1L
        RefundEvidenceRoute(
          orderNo = orderNo,
          navController = controller,
          refundId = refundId,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Declares updatedAt as a string that defaults to "", next to orderNo and refundId.
      composable(
        route = "order/{orderNo}/refund/reject?refundId={refundId}&updatedAt={updatedAt}",
        arguments = listOf(
          navArgument("orderNo") { defaultValue = "" },
          navArgument("refundId") { type = NavType.LongType; defaultValue = -1L },
          navArgument("updatedAt") { defaultValue = "" },
        ),
      ) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        val refundId = entry.arguments?.getLong("refundId") ?: -1L
        RefundRejectRoute(
          orderNo = orderNo,
          navController = controller,
          refundId = refundId,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Takes the same arguments as the other refund routes, but passes only the controller, the
      // user and the auth-ready state.
      composable(
        route = "order/{orderNo}/refund/reject-return?refundId={refundId}",
        arguments = listOf(
          navArgument("orderNo") { defaultValue = "" },
          navArgument("refundId") { type = NavType.LongType; defaultValue = -1L },
        ),
      ) { entry ->
        RejectReturnRoute(
          navController = controller,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // type defaults to "product" and id defaults to 0L when a complaint is opened without them.
      composable(
        route = "complaint/submit?type={type}&id={id}",
        arguments = listOf(
          navArgument("type") { defaultValue = "product" },
          navArgument("id") { type = NavType.LongType; defaultValue = 0L },
        ),
      ) { entry ->
        ComplaintRoute(
          navController = controller,
          viewModel = null,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // orderNo comes from the path, and a missing value becomes "". The entry's savedStateHandle
      // is passed to the payment screen.
      composable(
        route = "order/{orderNo}/pay",
        arguments = listOf(navArgument("orderNo") { defaultValue = "" }),
      ) { entry ->
        PaymentRoute(
          orderNo = entry.arguments?.getString("orderNo").orEmpty(),
          navController = controller,
          savedStateHandle = entry.savedStateHandle,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // All three ids are Long query arguments that default to 0L. They are read here and passed
      // to the confirm-order screen.
      composable(
        route = "order/create?infoId={infoId}&conversationId={conversationId}&peerUserId={peerUserId}",
        arguments = listOf(
          navArgument("infoId") { type = NavType.LongType; defaultValue = 0L },
          navArgument("conversationId") { type = NavType.LongType; defaultValue = 0L },
          navArgument("peerUserId") { type = NavType.LongType; defaultValue = 0L },
        ),
      ) { entry ->
        val infoId = entry.arguments?.getLong("infoId") ?: 0L
        val conversationId = entry.arguments?.getLong("conversationId") ?: 0L
        val peerUserId = entry.arguments?.getLong("peerUserId") ?: 0L
        ConfirmOrderRoute(
          navController = controller,
          infoId = infoId,
          conversationId = conversationId,
          peerUserId = peerUserId,
          user = userState.value,
          authReadyState = authReadyState,
        )
      }

      // Passes the controller and the current user.
      composable("mine/settings") { entry ->
        SettingsRoute(navController = controller, user = userState.value)
      }

      // Passes only the controller.
      composable("mine/about") { entry -> AboutRoute(navController = controller) }

      // Passes the controller and the current user.
      composable("mine/feedback") { entry ->
        FeedbackHistoryRoute(navController = controller, user = userState.value)
      }

      // Passes the controller and the current user, with no view model instance.
      composable("mine/feedback/submit") { entry ->
        FeedbackRoute(navController = controller, viewModel = null, user = userState.value)
      }

      // feedbackId is a required Long path argument. The literal "mine/feedback/submit" route is
      // registered separately above.
      composable(
        route = "mine/feedback/{feedbackId}",
        arguments = listOf(navArgument("feedbackId") { type = NavType.LongType }),
      ) { entry ->
        FeedbackDetailRoute(navController = controller, viewModel = null, user = userState.value)
      }

      // Passes the controller and the current user.
      composable("mine/account_management") { entry ->
        AccountManagementRoute(navController = controller, user = userState.value)
      }

      // Passes the controller and the current user, with no view model instance.
      composable("mine/delete_account") { entry ->
        DeleteAccountRoute(navController = controller, viewModel = null, user = userState.value)
      }

      // Passes only the controller.
      composable("mine/privacy_permissions") { entry ->
        PrivacyPermissionsRoute(navController = controller)
      }

      // Passes only the controller.
      composable("mine/change_phone") { entry ->
        ChangePhoneRoute(navController = controller)
      }

      // The entry's savedStateHandle is passed so the screen can read state stored on this entry.
      composable("mine/bind_phone") { entry ->
        BindPhoneRoute(
          navController = controller,
          savedStateHandle = entry.savedStateHandle,
        )
      }

      // The company invite screen opens this route when changing account.
      composable("mine/switch_account") { entry ->
        SwitchAccountRoute(navController = controller)
      }

      // The company invite screen opens this route when registering an account.
      composable("mine/register_method") { entry ->
        RegisterMethodRoute(navController = controller)
      }

      // Closes by popping its own entry.
      composable("debug/crash_log") { entry -> CrashLogRoute(onBack = { controller.popBackStack() }) }

      // Passes only the controller.
      composable("mine/profile_edit") { entry ->
        ProfileEditRoute(navController = controller)
      }

      // lat and lng are strings that default to "", so the picker can open with no starting point.
      // The map key is read from the string resources and passed in as tencentKey.
      composable(
        route = "location/picker?lat={lat}&lng={lng}",
        arguments = listOf(
          navArgument("lat") { defaultValue = "" },
          navArgument("lng") { defaultValue = "" },
        ),
      ) { entry ->
        val tencentKey = LocalContext.current.getString(R.string.tencent_map_api_key)
        // On confirm, the latitude, longitude and address go into the previous entry's
        // savedStateHandle under the keys defined on CompanyEditFormViewModel, and then this entry
        // is popped. The handle is read before popping, because afterwards previousBackStackEntry
        // no longer points at the caller.
        LocationPickerRoute(
          tencentKey = tencentKey,
          onConfirm = { lat, lng, address ->
            // Hand the picked location back to the calling screen
            val savedStateHandle = controller.previousBackStackEntry?.savedStateHandle
            savedStateHandle?.set(CompanyEditFormViewModel.KEY_PICKED_LAT, lat)
            savedStateHandle?.set(CompanyEditFormViewModel.KEY_PICKED_LNG, lng)
            savedStateHandle?.set(CompanyEditFormViewModel.KEY_PICKED_ADDRESS, address)
            // The forms take a picked location only once READY is raised.
            savedStateHandle?.set(LocationPickerResultKeys.READY, true)
            controller.popBackStack()
          },
          onBack = { controller.popBackStack() },
        )
      }

      // url and title are strings that default to "". The controller is the only parameter passed.
      composable(
        route = "webview?url={url}&title={title}",
        arguments = listOf(
          navArgument("url") { defaultValue = "" },
          navArgument("title") { defaultValue = "" },
        ),
      ) { entry -> WebViewRoute(navController = controller) }

      // The id path argument is a required Long.
      composable(
        route = "protocol/{id}",
        arguments = listOf(navArgument("id") { type = NavType.LongType }),
      ) { entry ->
        ProtocolRoute(navController = controller)
      }

      // The userId path argument is a required Long.
      composable(
        route = "user/profile/{userId}",
        arguments = listOf(navArgument("userId") { type = NavType.LongType }),
      ) { entry ->
        val ctx = LocalContext.current
        // Going to the user's own profile selects the Mine tab and then navigates home. Opening an
        // item goes to its detail route with source=user_profile.
        UserProfileRoute(
          navController = controller,
          onOpenHomeProfileMine = {
            onSelect(HomeTab.Mine)
            controller.safeNavigateToHome(ctx)
          },
          onOpenInfoDetail = { infoId ->
            controller.safeNavigate(ctx, "detail/$infoId?source=user_profile")
          },
        )
      }

      // priceFuturesId is a required Long. The only callback passed is one that pops this entry.
      composable(
        route = "quote/history/{priceFuturesId}",
        arguments = listOf(navArgument("priceFuturesId") { type = NavType.LongType }),
      ) { entry ->
        QuoteHistoryRoute(onBack = { controller.popBackStack() })
      }
}

/*
 * Route wrappers: each destination of appNavHost calls one of these with what its registration
 * hands over. A wrapper reads the route's own arguments from the back stack entry being composed,
 * calls its screen with them and turns the screen's callbacks into navigation. Routes that need a
 * session get the token (user) and the auth-ready flag (authReadyState): once the flag is set, a
 * blank token sends the user to login, and the screen is drawn only while a token is held.
 */

/** Bottom tabs a screen can ask the host to show; Companies is the company section of home. */
enum class HomeTab { Home, Companies, Location, Messages, Mine }

/** Set on the home entry so home opens on its company section (HomeTab.Companies). */
private const val HOME_SELECT_COMPANIES_KEY = "home_select_companies"

/** Set to 1L on the Mine entry after a company was added or edited, so Mine reloads it. */
const val MINE_ALBUM_RELOAD_REQUEST_KEY = "mine_album_reload_request"

/** Navigates to [route]; a route the graph can't open shows a toast instead of crashing. */
fun NavHostController.safeNavigate(context: Context, route: String, builder: NavOptionsBuilder.() -> Unit = {}) {
    runCatching { navigate(route, builder) }
        .onFailure { Toast.makeText(context, "页面打开失败", Toast.LENGTH_SHORT).show() }
}

/**
 * Leaves secondary pages for home. A root tab already on top (one just chosen through onSelect)
 * is kept.
 */
fun NavHostController.safeNavigateToHome(context: Context) {
    if (currentDestination?.route in RootTabRoutes) return
    safeNavigate(context, "home") {
        popUpTo("home") { inclusive = true }
        launchSingleTop = true
    }
}

/** The back stack entry whose destination is being composed; NavHost provides it as the owner. */
@Composable
private fun routeEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/** Unread count for the dock badge. */
@Composable
private fun rememberUnreadMessageCount(): Int =
    TelreliaApp.instance.messageStore.unreadCountFlow.collectAsState(initial = 0).value

@Composable
fun HomeRoute(
    navController: NavHostController,
    onBack: () -> Unit,
    currentRoute: String,
    onOpenPublish: () -> Unit,
    onSelectTab: (HomeTab) -> Unit,
    onRefresh: () -> Unit,
    context: Context,
    onRequestNotificationPermission: () -> Unit,
    cityName: String,
    onMessagesClick: () -> Unit,
) {
    val homeEntry = routeEntry()
    // The view model is scoped to the home back stack entry.
    val vm: HomeViewModel = viewModel(homeEntry)
    val selectCompanies by homeEntry.savedStateHandle.getStateFlow(HOME_SELECT_COMPANIES_KEY, false).collectAsState()
    LaunchedEffect(selectCompanies) {
        if (selectCompanies) {
            homeEntry.savedStateHandle[HOME_SELECT_COMPANIES_KEY] = false
            vm.selectCompany()
        }
    }
    HomeScreen(
        onCardClick = { id, source -> navController.navigate(Routes.detail(id, source)) },
        onLocation = { onSelectTab(HomeTab.Location) },
        cityName = cityName,
        onTabSelected = { onSelectTab(HomeTab.Home) },
        // Home is shown only as the top entry, where switching to the home tab does nothing; on its
        // first frame a switch would pop a page routed before it (a tapped push).
        onTabLocation = {},
        onRefresh = onRefresh,
        onSearch = { keyword, filterType -> navController.openSearch(keyword, filterType, source = "home") },
        onSearchResult = { keyword, filterType -> navController.openSearchResult(keyword, filterType, source = "home") },
        onShowQuoteHistory = { infoId -> navController.navigate(Routes.quoteHistory(infoId)) },
        onMerchant = { merchantId, source ->
            navController.navigate(Routes.company(merchantId, source = source)) {
                // If the navigation library saved state for this company destination
                // earlier, that state is restored rather than rebuilt.
                restoreState = true
            }
        },
        onMerchantHomepage = { merchantId -> navController.navigate(Routes.userProfile(merchantId)) },
        onNeedLogin = { navController.navigate(Routes.login()) { launchSingleTop = true } },
        onAppLink = { url, title ->
            navController.openAppLink(
                url,
                context,
                webViewTitle = title,
                source = "home",
                onOpenPublish = onOpenPublish,
                onOpenCustomerService = { onCustomerService(context, navController) },
            )
        },
        onPublish = onOpenPublish,
        onMessages = onMessagesClick,
        onMine = { onSelectTab(HomeTab.Mine) },
        messageCount = rememberUnreadMessageCount(),
        vm = vm,
    )
}

/*
 * Connects the "mine" tab to navigation by giving MineScreen callbacks that move the shared
 * controller to home, settings, list, company and order pages. It also drives the one-click login
 * launcher. Prefetch runs while the selected tab is "mine" and is reset on any other tab. A
 * remembered pending flag blocks new login starts until one of the four launcher callbacks clears
 * it.
 */
@Composable
fun MineRoute(
    navController: NavHostController,
    user: String,
    onBack: () -> Unit,
    currentRoute: String,
    onSelectTab: (HomeTab) -> Unit,
    onRefresh: () -> Unit,
    onOpenPublish: () -> Unit,
    locationText: String,
    onOpenRoute: (String) -> Unit,
    onMessagesClick: () -> Unit,
) {
    val entry = routeEntry()
    // The safe cast gives null when the host context is not an Activity, and that value goes
    // unchecked to both prefetch and startFromMine.
    val context = LocalContext.current as? Activity
    // The flag is held by remember, so it survives recomposition but returns to false if this
    // route leaves the composition and comes back.
    var oneClickLoginPending by remember { mutableStateOf(false) }

    // Keyed on the route, so the effect restarts on every switch: "home" to "mine"
    // prefetches, and "mine" to "home" resets.
    LaunchedEffect(currentRoute) {
        // 一键登录只在“我的”页真正显示出来时才允许尝试。
        val isMineSelected = currentRoute == "mine"
        if (isMineSelected) {
            OneClickLoginLauncher.prefetch(context)
        } else {
            OneClickLoginLauncher.resetPrefetch()
        }
    }
    // A company added or edited from here asks for a reload through MINE_ALBUM_RELOAD_REQUEST_KEY;
    // MineScreen reloads on its profile refresh flag.
    val companyReload by entry.savedStateHandle.getStateFlow(MINE_ALBUM_RELOAD_REQUEST_KEY, 0L).collectAsState()
    LaunchedEffect(companyReload) {
        if (companyReload > 0L) {
            entry.savedStateHandle[MINE_ALBUM_RELOAD_REQUEST_KEY] = 0L
            entry.savedStateHandle[MINE_PROFILE_REFRESH_KEY] = true
        }
    }

    MineScreen(
        onHome = { navController.navigateRootTab("home") },
        onLogin = {
            // 先抢占按钮，避免快速连点时同时拉起多个授权页。
            if (!oneClickLoginPending) {
                oneClickLoginPending = true

                OneClickLoginLauncher.startFromMine(
                    context,
                    {
                        // Each callback clears the flag first; this one also falls back to the SMS
                        // login route.
                        oneClickLoginPending = false
                        // 未拿到 SDK token 时改走短信登录页。
                        if (!OneClickLoginLauncher.hasAcceptedSdkToken()) {
                            navController.navigate(Routes.login("sms"))
                        }
                    },
                    {
                        oneClickLoginPending = false
                        // 通知“我的”页刷新资料。
                        runCatching {
                            // The same handle is passed as MineScreen's savedStateHandle, so both
                            // share this key; runCatching discards any failure of the write.
                            entry.savedStateHandle["mine_profile_refresh"] = true
                        }
                    },
                    {
                        oneClickLoginPending = false
                    },
                    {
                        oneClickLoginPending = false
                        // Goes to the default login route, not the SMS variant.
                        navController.navigate(Routes.login())
                    }
                )
            }
        },
        onOpenMyPublish = { onOpenRoute("mine/my_publish") },
        onOpenFavorites = { onOpenRoute("mine/favorites") },
        onOpenBrowseHistory = { onOpenRoute("mine/browse_history") },
        onOpenOrders = { onOpenRoute(Routes.orderList(it)) },
        onOpenSettings = { navController.navigate("mine/settings") },
        onOpenProfileEdit = { onOpenRoute("mine/profile_edit") },
        onOpenCompany = { navController.navigate(Routes.company(it, source = "mine")) },
        onEditCompany = { onOpenRoute(Routes.editCompany(it)) },
        onAddCompany = { onOpenRoute("mine/add_company") },
        onOpenLink = { url -> openWebUrl(navController, url) },
        onCardClick = { infoId, source -> navController.navigate(Routes.detail(infoId, source)) },
        onMerchant = { companyId, source -> navController.navigate(Routes.company(companyId, source = source)) },
        onPublisherClick = { userId -> navController.navigate(Routes.userProfile(userId)) },
        onOpenBills = { onOpenRoute(Routes.billList()) },
        onLocation = { onSelectTab(HomeTab.Location) },
        onPublish = onOpenPublish,
        onMessages = onMessagesClick,
        onTabSelected = { onSelectTab(HomeTab.Mine) },
        onCompanyMatchChanged = onRefresh,
        locationLabel = locationText,
        savedStateHandle = entry.savedStateHandle,
    )
}

/** Links from the Mine page: app links open their screen, other web links the in-app web view. */
private fun openWebUrl(controller: NavHostController, url: String) {
    controller.openAppLink(url, controller.context, source = "mine")
}

/*
 * The nearby tab. The city name and code come from the host's states, which the region picker
 * writes; keyword searches carry the current city.
 */
@Composable
fun AppLocationRecommendRoute(
    navController: NavHostController,
    viewModel: LocationRecommendViewModel?,
    showPageTitle: Boolean,
    onOpenPublish: () -> Unit,
    onSelectTab: (HomeTab) -> Unit,
    onRefresh: () -> Unit,
    scope: CoroutineScope,
    currentRoute: String,
    provinceState: MutableState<String>,
    cityState: MutableState<String>,
    cityCodeState: MutableState<Long?>,
    onMessagesClick: () -> Unit,
) {
    // Each remember is keyed on its captures, so the screen gets the same lambda instance
    // across recompositions and a new one only when the controller or scope changes.
    val onHomeClick = remember(navController) {
        {
            navigateRootTab(navController, "home")
        }
    }
    val onRegionPickerClick = remember(navController) { { navController.navigate("region_picker") } }
    // The search runs in a launched coroutine, so the click handler returns at once. The
    // keyword and id are passed along with the current city code and name.
    val onHomeKeywordSearch: (String, Int) -> Unit = remember(scope, navController) {
        { keyword: String, id: Int -> scope.launch { OpenLocationSearch(navController, keyword, id, cityCodeState, cityState).run() } }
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
        currentCityName = cityState.value,
        currentCityCode = cityCodeState.value,
        onRegionPickerClick = onRegionPickerClick,
        onKeywordSearch = onHomeKeywordSearch,
        onDetailClick = onDetailClick,
        onCompanyClick = onCompanyClick,
        onUserClick = onUserClick,
        onLoginClick = onLoginClick,
        onHomeClick = onHomeClick,
        onLocationClick = { onSelectTab(HomeTab.Location) },
        onPublish = onOpenPublish,
        onMessages = onMessagesClick,
        onMine = { onSelectTab(HomeTab.Mine) },
        onRefresh = onRefresh,
        messageCount = rememberUnreadMessageCount(),
        showPageTitle = showPageTitle,
        viewModel = viewModel ?: viewModel(),
    )
}

/** The national argument is text: "true" (or "1") offers the nationwide option. */
@Composable
fun RegionPickerRoute(
    onBack: () -> Unit,
    onRegionSelected: (PickedRegion) -> Unit,
    savedStateHandle: SavedStateHandle,
    viewModel: RegionPickerViewModel?,
) {
    val national = savedStateHandle.get<String>("national").orEmpty()
    RegionPickerScreen(
        onBack = onBack,
        onRegionSelected = onRegionSelected,
        showNational = national == "true" || national == "1",
        viewModel = viewModel ?: viewModel(),
    )
}

/*
 * Supplies the enter and exit transitions for the bottom-tab destinations and draws the message
 * hub, message settings and message center destinations. Each one is gated on login: once auth is
 * ready a blank token goes to login, and the screen shows only while a token is held. The
 * screens' callbacks become controller navigations built from route strings and ids.
 */

/**
 * Entering a root route reuses the pop-enter transition, so reaching a tab looks the same whether
 * it was pushed or popped back to.
 */
private fun rootRouteEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    scope.rootPopEnter()

/**
 * The exit depends on the destination being navigated to: leaving "home" for "mine" gets no exit
 * animation, while leaving it for a chat route plays the push exit. A target with a null route
 * falls into the else branch.
 */
private fun rootRouteExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    when (scope.targetState.destination.route) {
        in RootTabRoutes -> ExitTransition.None
        else -> scope.rootPushExit()
    }

/**
 * The scope is ignored, so the exit is always None whatever the target.
 */
private fun rootRouteNoExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    ExitTransition.None

@Composable
fun MineMessagesRoute(
    controller: NavHostController,
    user: String,
    onBack: () -> Unit,
    currentRoute: String,
    onOpenPublish: () -> Unit,
    onSelectTab: (HomeTab) -> Unit,
    authReadyState: MutableState<Boolean>,
    cityName: String,
    onNotificationsClick: () -> Unit,
    onSearch: () -> Unit,
) {
    val token = rememberUpdatedState(user)
    AuthRedirect69(controller, authReadyState, token)
    // Until both conditions hold, nothing is emitted, so the destination shows empty while auth
    // is resolving or the token is blank.
    if (authReadyState.value && token.value.isNotBlank()) {
        MessageHubScreen(
            onHome = { navigateRootTab(controller, "home") },
            onLocation = { onSelectTab(HomeTab.Location) },
            cityName = cityName,
            onPublish = onOpenPublish,
            onMine = { onSelectTab(HomeTab.Mine) },
            onNotificationsClick = onNotificationsClick,
            onSearch = onSearch,
            onOpenChat = { chatId ->
                controller.navigate(Routes.chat(chatId))
            },
        )
    }
}

@Composable
fun MineMessagesSettingsRoute(
    navController: NavHostController,
    onBack: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val token = rememberUpdatedState(user)
    AuthRedirect71(navController, authReadyState, token)
    if (authReadyState.value && token.value.isNotBlank()) {
        MessageSettingsScreen(onBackClick = onBack)
    }
}

@Composable
fun MineNotificationsRoute(
    controller: NavHostController,
    user: String,
    onSelectTab: (HomeTab) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    authReadyState: MutableState<Boolean>,
    onOpenPublish: () -> Unit,
) {
    val context = LocalContext.current
    val token = rememberUpdatedState(user)
    AuthRedirect73(controller, authReadyState, token)
    if (authReadyState.value && token.value.isNotBlank()) {
        // Links inside a message open, in this order: a listing and a company (source "message"),
        // feedback, an order, a refund, publishing, a protocol, customer service and a company
        // invite.
        MessageCenterScreen(
            onBack = { popBackSafely(controller) },
            onOpenInfo = { infoId -> controller.navigate(Routes.detail(infoId, "message")) },
            onOpenCompany = { companyId ->
                controller.navigate(Routes.company(companyId, source = "message"))
            },
            onOpenFeedback = { itemId ->
                controller.navigate(Routes.feedbackDetail(itemId))
            },
            onOpenOrder = { orderNo -> controller.navigate(Routes.orderDetail(orderNo)) },
            onOpenRefundDetail = { orderNo, refundId -> navigateRefundDetail(controller, orderNo, refundId) },
            onOpenPublish = onOpenPublish,
            onOpenProtocol = { id -> controller.navigate(Routes.protocol(id)) },
            onOpenCustomerService = { onCustomerService(context, controller) },
            onOpenCompanyInvite = { inviteId -> controller.navigate(Routes.companyInviteDetail(inviteId)) },
        )
    }
}

/*
 * The chat and chat pick-info destinations, both gated behind the login check. Screen callbacks
 * become navigation calls on the same controller.
 */
@Composable
fun ChatRoute(
    navController: NavHostController,
    conversationId: Long,
    onBack: () -> Unit,
    onOpenProductDetail: (Int) -> Unit,
    onOpenAddress: (Long, Boolean) -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenVideo: (String) -> Unit,
    onOpenPickInfo: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val token = rememberUpdatedState(user)
    AuthRedirect74(navController, authReadyState, token)
    // With the flag true but a blank token, such as after the login redirect, nothing is
    // drawn.
    if (authReadyState.value && token.value.isNotBlank()) {
        ChatScreen(
            conversationId = conversationId,
            onBack = onBack,
            onOpenInfo = onOpenProductDetail,
            onPickInfoEvent = onOpenPickInfo,
            onToCreateOrderEvent = { infoId, conversationId, peerUserId -> navController.navigate(Routes.orderCreate(infoId, conversationId, peerUserId)) },
            onToOrderDetailEvent = { orderNo -> navController.navigate(Routes.orderDetail(orderNo)) },
            onToRefundDetailEvent = { orderNo, refundId -> navigateRefundDetail(navController, orderNo, refundId) },
            onToInviteDetailEvent = { inviteId -> navController.navigate(Routes.companyInviteDetail(inviteId)) },
            onToUserProfileEvent = { userId ->
                navController.navigate(Routes.userProfile(userId)) { restoreState = true }
            },
            onOpenVideo = onOpenVideo,
        )
    }
}

@Composable
fun PickInfoRoute(
    navController: NavHostController,
    conversationId: Long,
    onBack: () -> Unit,
    onNavigateToPublish: () -> Unit,
    onPickedProductChat: (Int, Int, Long) -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val token = rememberUpdatedState(user)
    AuthRedirect77(navController, authReadyState, token)
    if (authReadyState.value && token.value.isNotBlank()) {
        // The screen sends the picked card itself; confirm and back both only pop the back stack.
        ChatPickInfoScreen(
            conversationId = conversationId,
            onBack = onBack,
            onConfirm = onBack,
            onOpenInfo = { infoId -> navController.navigate(Routes.detail(infoId, "message")) }
        )
    }
}

/*
 * The company form (new and edit) and the invite detail screen. The edit and invite entries also
 * require a positive id argument. Each click callback is wrapped in remember, keyed on what it
 * captures, so the screen receives the same lambda across recompositions.
 */
@Composable
fun MineAddCompanyRoute(
    navController: NavHostController,
    onBack: () -> Unit,
    onCompanyAdded: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val entry = routeEntry()
    val token = rememberUpdatedState(user)
    AuthRedirect80(navController, authReadyState, token)
    if (authReadyState.value && token.value.isNotBlank()) {
        val savedStateHandle = entry.savedStateHandle
        val onPick: (Double?, Double?) -> Unit = remember(navController) { { latitude, longitude -> navController.navigate(Routes.locationPicker(latitude, longitude)) } }
        // The new-company entry passes true and no id. The edit entry below passes false along
        // with companyId.
        CompanyFormScreen(savedStateHandle, onBack, onCompanyAdded, onPick, true)
    }
}

@Composable
fun MineCompanyEditRoute(
    navController: NavHostController,
    companyId: Long,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val entry = routeEntry()
    val token = rememberUpdatedState(user)
    AuthRedirect83(navController, authReadyState, token)
    // A missing arguments bundle, or a missing key, yields 0. The check below treats 0 as no
    // company, so nothing is drawn.
    if (authReadyState.value && token.value.isNotBlank() && companyId > 0) {
        val savedStateHandle = entry.savedStateHandle
        val onPick: (Double?, Double?) -> Unit = remember(navController) { { latitude, longitude -> navController.navigate(Routes.locationPicker(latitude, longitude)) } }
        CompanyFormScreen(savedStateHandle, onBack, onSaved, onPick, false, companyId.toInt())
    }
}

@Composable
fun CompanyInviteRoute(
    navController: NavHostController,
    inviteId: Long,
    onBack: () -> Unit,
    onOpenCompany: (Int) -> Unit,
    onChangeAccount: () -> Unit,
    onRegisterAccount: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val token = rememberUpdatedState(user)
    AuthRedirect86(navController, authReadyState, token)
    // As with companyId, 0L here means absent and suppresses the screen.
    if (authReadyState.value && token.value.isNotBlank() && inviteId > 0L) {
        CompanyInviteDetailScreen(inviteId, onBack, onOpenCompany)
    }
}

/** Reads the login intent and user id from the route and hands the screen its exits. */
@Composable
fun LoginRoute(navController: NavHostController) {
    val entry = routeEntry()
    val intentName = entry.arguments?.getString("intent") ?: ""
    // When userId is missing it becomes 0, and it is passed to LoginScreen unchanged.
    val userId = (entry.arguments?.getLong("userId") ?: 0L).toInt()
    // Unknown intent names fall back to the default login flow.
    val entryIntent = when (intentName) {
        "sms" -> LoginEntryIntent.SmsOnly
        "add_existing" -> LoginEntryIntent.AddExisting
        "create_new" -> LoginEntryIntent.CreateNew
        "new_phone" -> LoginEntryIntent.CreateWithNewPhone
        else -> LoginEntryIntent.Default
    }
    // The one-click probe is warmed while nobody is logged in, so the carrier page opens faster.
    val activity = LocalContext.current.findComponentActivity()
    val token = TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    LaunchedEffect(token.value) { WarmProbeIfTokenBlank(activity, token).run() }
    // The completion lambda captures more values than the other callbacks, so its remember keys
    // cover all of them. A change in userId, intent or entry rebuilds it, so it never reports with
    // stale values.
    val onComplete: () -> Unit = remember(navController, userId, entryIntent, entry) { { onLoginSuccess(navController, entry, userId, entryIntent) } }
    val onPopBack: () -> Unit = remember(navController) { { onLoginSkip(navController) } }
    val onOpenProtocol: (Int) -> Unit = remember(navController) { { id -> navController.navigateToProtocol(id) } }
    val onDismiss: () -> Unit = remember(navController, entry) { { onSwitchAccount(navController, entry) } }
    LoginScreen(onComplete, onPopBack, onOpenProtocol, entryIntent, userId, onDismiss = onDismiss)
}

/**
 * Content of the detail destination; infoId is the route's Long argument.
 */
@Composable
fun DetailRoute(
    navController: NavHostController,
    onSelectTab: (HomeTab) -> Unit,
    savedStateHandle: SavedStateHandle,
    viewModel: DetailViewModel?,
) {
    val infoId = (savedStateHandle.get<Long>("infoId") ?: 0L).toInt()
    DetailScreen(
        infoId,
        { navController.popBackStack() },
        { url: String -> navController.navigate(Routes.video(url)) },
        { keyword: String, sort: Int -> navController.openSearch(keyword, sort, "detail") },
        { navController.navigate("publish") },
        { companyId: Int ->
            navController.navigate(Routes.company(companyId, source = "detail")) {
                restoreState = true
            }
        },
        { workUserId: Int -> navController.navigate(Routes.userProfile(workUserId)) },
        { relatedId: Int ->
            if (relatedId != infoId) {
                // A different related id replaces the current detail entry instead of stacking it,
                // so Back skips the chain of related items.
                navController.navigate(Routes.detail(relatedId, source = "detail")) {
                    popUpTo("detail/{infoId}?source={source}") { inclusive = true }
                    launchSingleTop = true
                }
            }
        },
        { onDetailClose(navController) },
        { id: Long -> onDetailLong(navController, id) },
        { id: Int -> onDetailInt(navController, id) },
        viewModel ?: viewModel(factory = DetailViewModelFactory(infoId)),
    )
}

/** Detail actions that need a session go to login. */
private fun onDetailClose(controller: NavHostController) {
    controller.navigate(Routes.login()) { launchSingleTop = true }
}

/** "我想要" opened a conversation. */
private fun onDetailLong(controller: NavHostController, id: Long) {
    controller.navigate(Routes.chat(id))
}

/** The viewer's own listing: the order form, where the owner picks the other party. */
private fun onDetailInt(controller: NavHostController, id: Int) {
    controller.navigate(Routes.orderCreate(id))
}

/**
 * companyId is the route's Long argument; autoContact is text, and only "true" turns it on.
 */
@Composable
fun CompanyRoute(
    navController: NavHostController,
    onSelectTab: (HomeTab) -> Unit,
    onOpenHomeCompanyPage: () -> Unit,
    onOpenPublish: () -> Unit,
    viewModel: CompanyViewModel?,
) {
    val context = LocalContext.current
    val args = routeEntry().arguments
    val companyId = (args?.getLong("companyId") ?: 0L).toInt()
    val autoContact = args?.getString("autoContact") == "true"
    CompanyScreen(
        companyId = companyId,
        onBack = { navController.popBackStack() },
        onItemClick = { itemId -> navController.navigate(Routes.detail(itemId, "company")) },
        onOpenAuthor = { id -> navController.navigate(Routes.company(id, source = "company")) { restoreState = true } },
        onOpenUser = { userId -> navController.navigate(Routes.userProfile(userId)) },
        onOpenWeb = { url -> navController.openAppLink(url, context, source = "company") },
        onOpenCustomerService = { url -> navController.navigate(Routes.webView(url, "在线客服")) },
        onNeedLogin = { navController.navigate(Routes.login()) { launchSingleTop = true } },
        autoContact = autoContact,
        onOpenPublish = onOpenPublish,
        vm = viewModel ?: viewModel(factory = CompanyViewModelFactory(companyId)),
    )
}

@Composable
fun VideoRoute(navController: NavHostController) {
    val url = routeEntry().arguments?.getString("url").orEmpty()
    VideoPlayerScreen(url = url, onBack = { navController.popBackStack() })
}

/** type arrives as text and city_code as an Int; a code of 0 means no city. */
@Composable
fun SearchRoute(navController: NavHostController) {
    val args = routeEntry().arguments
    val q = args?.getString("q").orEmpty()
    val type = args?.getString("type")?.toIntOrNull() ?: SearchCategory.All.routeType
    val cityCode = (args?.getInt("city_code") ?: 0).toLong().takeIf { it > 0L }
    val cityName = args?.getString("city_name").orEmpty()
    SearchScreen(
        onBack = { navController.popBackSafely() },
        onSearch = { keyword, searchType, _ ->
            navController.openSearchResult(keyword, searchType, source = "search", cityCode = cityCode, cityName = cityName)
        },
        initialKeyword = q,
        initialType = type,
        initialCityId = cityCode,
    )
}

@Composable
fun SearchResultRoute(navController: NavHostController) {
    val entry = routeEntry()
    // If the entry has no arguments bundle, the query falls back to an empty string and the type
    // falls back to 0.
    val q = entry.arguments?.getString("q") ?: ""
    val type = entry.arguments?.getString("type")?.toIntOrNull() ?: 0
    // Only positive codes are kept: the default 0 becomes null, while 5 stays 5.
    val cityCode = entry.arguments?.getInt("city_code")?.toLong()?.takeIf { it > 0 }
    val cityName = entry.arguments?.getString("city_name") ?: ""

    // 从 savedState 取出地区选择器回调的 ready 标记
    val pickerReadyState = entry.savedStateHandle
        .getStateFlow("region_picker_ready", false)
        .collectAsState()
    val pickerReady by pickerReadyState

    // viewModel() reuses the instance already held for this entry, so the factory arguments only
    // take effect on first creation.
    val vm: SearchResultViewModel = viewModel(
        factory = SearchResultViewModelFactory(q, type, cityCode, cityName)
    )

    // Consuming the picked region lowers the flag, so a later pick restarts this effect, and the
    // region becomes the city filter.
    LaunchedEffect(pickerReady) {
        if (pickerReady) {
            pickedRegionCityFilter(entry, pickerReadyState, vm)
        }
    }

    // Info, company and quote clicks log search_result_click with the keyword and search type
    // before navigating; user clicks are not logged.
    SearchResultScreen(
        q = q, type = type,
        onBack = { navController.popBackSafely() },
        onInfoClick = { id ->
            BehaviorTracker.track("search_result_click", mapOf("keyword" to q, "search_type" to type, "result_type" to "info", "id" to id))
            navController.navigate(Routes.detail(id, "search"))
        },
        onCompanyClick = { id ->
            BehaviorTracker.track("search_result_click", mapOf("keyword" to q, "search_type" to type, "result_type" to "company", "id" to id))
            navController.navigate(Routes.company(id, source = "search")) { restoreState = true }
        },
        onUserClick = { id -> navController.navigate(Routes.userProfile(id)) },
        onQuoteClick = { id -> BehaviorTracker.track("search_result_click", mapOf("keyword" to q, "search_type" to type, "result_type" to "quote", "id" to id)); navController.navigate(Routes.quoteHistory(id)) },
        onSelectRegion = { navController.navigate("region_picker?national=true") },
        cityCode = cityCode, cityName = cityName,
        viewModel = vm
    )
}

@Composable
fun PublishRoute(
    navController: NavHostController,
    viewModel: ViewModel?,
    user: String,
) {
    val state = rememberUpdatedState(user)
    // Reading state.value here recomposes this route whenever the token changes.
    val title = state.value

    LaunchedEffect(title) {
        tokenLoginRedirectFourth(navController, state)
    }

    // The early return skips drawing the screen during the frame before the redirect takes effect.
    if (state.value.isBlank()) return
    PublishSelectScreen(
        onBack = { navController.popBackStack() },
        onNavigate = { infoType -> navController.navigate(Routes.publishForm(infoType)) }
    )
}

/*
 * Screens of the publish and "mine" areas. The publish form reads its arguments from the entry
 * and, on success, sets a refresh flag in the savedStateHandle of the entry with route
 * mine/my_publish, the same kind of handle MyPublishRoute passes to its screen. The other three
 * share a guard that sends the user to login once the token turns blank.
 */
@Composable
fun PublishFormRoute(
    navController: NavHostController,
    viewModel: PublishFormViewModel?,
) {
    val backStackEntry = routeEntry()
    val navArgs = backStackEntry.arguments
    // infoType is text on this route ("company" by default); anything that is not a number is
    // type 0. infoId 0 is the new-post case below.
    val infoType = navArgs?.getString("infoType")?.toIntOrNull() ?: 0
    val infoId = (backStackEntry.arguments?.getLong("infoId") ?: 0L).toInt()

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
        savedStateHandle = backStackEntry.savedStateHandle,
        model = viewModel ?: viewModel(factory = PublishFormViewModelFactory(infoType, infoId)),
    )
}

@Composable
fun MyPublishRoute(
    navController: NavHostController,
    viewModel: MyPublishViewModel?,
    user: String,
    onSelectTab: (HomeTab) -> Unit,
) {
    val backStackEntry = routeEntry()
    val routeTitle = rememberUpdatedState(user)
    val title = routeTitle.value
    // Keyed on the token, the effect restarts on each change and rereads the current value, so a
    // token going blank sends the user to login once.
    LaunchedEffect(title) {
        PopToLoginWhenTokenBlank(navController, routeTitle).run()
    }
    // Nothing is shown while the state value is blank.
    if (routeTitle.value.isBlank()) return

    MyPublishScreen(
        onBack = { navController.popBackStack() },
        onOpenDetail = { infoId -> navController.navigate(Routes.detail(infoId, "my_publish")) },
        onEditPost = { infoType, infoId -> navController.navigate(Routes.publishForm(infoType, infoId)) },
        onOpenPublish = {
            onPublishEntry(navController, routeTitle, "my_publish")
        },
        savedStateHandle = backStackEntry.savedStateHandle,
        vm = viewModel ?: viewModel(),
    )
}

@Composable
fun FavoritesRoute(
    navController: NavHostController,
    user: String,
) {
    val routeTitle = rememberUpdatedState(user)
    val title = routeTitle.value
    LaunchedEffect(title) {
        PopToLoginWhenTokenBlankSecond(navController, routeTitle).run()
    }
    // Nothing is shown while the state value is blank.
    if (routeTitle.value.isBlank()) return

    FavoritesScreen(
        onBack = { navController.popBackStack() },
        onOpenInfo = { infoId -> navController.navigate(Routes.detail(infoId, "favorites")) },
        onOpenCompany = { companyId -> navController.navigate(Routes.company(companyId, source = "favorites")) },
        onOpenUserProfile = { userId -> navController.navigate(Routes.userProfile(userId)) }
    )
}

@Composable
fun BrowseHistoryRoute(
    navController: NavHostController,
    user: String,
) {
    val routeTitle = rememberUpdatedState(user)
    val title = routeTitle.value
    LaunchedEffect(title) {
        PopToLoginWhenTokenBlankThird(navController, routeTitle).run()
    }
    // Nothing is shown while the state value is blank.
    if (routeTitle.value.isBlank()) return

    // Same guard and callback mapping as favorites, with the "browse_history" origin tag.
    BrowseHistoryScreen(
        onBack = { navController.popBackStack() },
        onOpenDetail = { infoId -> navController.navigate(Routes.detail(infoId, "browse_history")) },
        onOpenCompany = { companyId -> navController.navigate(Routes.company(companyId, source = "browse_history")) },
        onOpenProfile = { userId -> navController.navigate(Routes.userProfile(userId)) }
    )
}

/*
 * The order list and order search destinations, linked through saved state. The search screen
 * hands a submitted query back by writing it, with a timestamp nonce, into the previous back stack
 * entry's savedStateHandle and then popping. The list destination collects those two keys as
 * state and passes them to OrderListScreen along with its navigation callbacks.
 */
@Composable
fun OrdersRoute(
    navController: NavHostController,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val backStackEntry = routeEntry()
    // The tab argument is text ("all" when none is given); anything but a number opens tab 0.
    val tab = backStackEntry.arguments?.getString("tab")?.toIntOrNull() ?: 0
    // These keys must match the ones onSearchSubmitted writes. Until a search is submitted,
    // the defaults 0L and an empty string are what the screen receives.
    val searchNonce = backStackEntry.savedStateHandle.getStateFlow("order_search_nonce", 0L).collectAsState()
    val searchQuery = backStackEntry.savedStateHandle.getStateFlow("order_search_q", "").collectAsState()
    val token = rememberUpdatedState(user)
    AuthRedirect90(navController, authReadyState, token)
    if (authReadyState.value && token.value.isNotBlank()) {
        val nonce = searchNonce.value
        val searchStr = searchQuery.value
        val revealHandle = backStackEntry.savedStateHandle
        OrderListScreen(
            onBack = remember(navController) { { popBackSafely(navController) } },
            onOpenOrder = remember(navController) { { id -> navController.navigate(Routes.orderDetail(id)) } },
            onOpenOrderPair = remember(navController) { { orderNo, refundId -> navigateRefundDetail(navController, orderNo, refundId) } },
            onOpenBills = remember(navController) { { navController.navigate(Routes.billList()) } },
            onOpenSearch = remember(navController) { { kw -> navController.navigate(Routes.orderSearch(kw.orEmpty())) } },
            searchNonce = nonce,
            incomingSearchKeyword = searchStr,
            onPay = remember(navController) { { id -> navController.navigate(Routes.orderPay(id)) } },
            onRefund = remember(navController) { { id -> navController.navigate(Routes.orderRefund(id)) } },
            onOpenCompany = remember(navController) { { id -> navController.navigate(Routes.company(id, source = "mine")) } },
            onOpenUserProfile = remember(navController) { { userId -> navController.navigate(Routes.userProfile(userId)) } },
            onOpenChat = remember(navController) { { oId -> navController.navigate(Routes.chat(oId)) } },
            initialTab = tab,
            savedStateHandle = revealHandle,
        )
    }
}

@Composable
fun OrderSearchRoute(
    navController: NavHostController,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    // q defaults to an empty string, and orEmpty covers a missing bundle, so initialQuery is never
    // null.
    val initialQuery = routeEntry().arguments?.getString("q").orEmpty()
    val token = rememberUpdatedState(user)
    LaunchedEffect(authReadyState.value, token.value) {
        authRedirectEffect1(navController, authReadyState, token)
    }
    if (authReadyState.value && token.value.isNotBlank()) {
        OrderSearchScreen(
            onBack = remember(navController) { { popBackSafely(navController) } },
            onSearch = remember(navController) { { keyword: String -> onSearchSubmitted(navController, keyword) } },
            initialQuery = initialQuery,
        )
    }
}

/**
 * Hands the submitted query and a fresh nonce back to the previous back stack entry,
 * then leaves the search screen.
 */
private fun onSearchSubmitted(navController: NavHostController, q: String) {
    // The writes must happen before popping, because after the pop the list entry is no longer the
    // previous entry. With no previous entry nothing is stored, but the pop still runs. A
    // millisecond timestamp changes on each submit, so resubmitting the same query still gives a
    // new nonce.
    navController.previousBackStackEntry?.savedStateHandle?.apply {
        set("order_search_q", q)
        set("order_search_nonce", System.currentTimeMillis())
    }
    popBackSafely(navController)
}

/*
 * The bill list, address list, address edit and payee bind screens, each gated on login. Screen
 * callbacks go back with popBackSafely or navigate to routes built by Routes.
 */
@Composable
fun BillsRoute(
    navController: NavHostController,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val token = rememberUpdatedState(user)
    LaunchedEffect(authReadyState.value, token.value) {
        authRedirectEffect2(navController, authReadyState, token)
    }
    if (authReadyState.value && !token.value.isBlank()) {
        BillListScreen(onBack = { navController.popBackSafely() },
            onOpenOrder = { orderId -> navController.navigate(Routes.orderDetail(orderId)) })
    }
}

@Composable
fun AddressesRoute(
    navController: NavHostController,
    savedStateHandle: SavedStateHandle,
    onAddressSelected: (Long) -> Unit,
    viewModel: ViewModel?,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    // Select mode is on only when the argument is exactly "1"; it defaults to "0", so the list
    // opens in normal mode.
    val selectMode = savedStateHandle.get<String>("select") == "1"
    val token = rememberUpdatedState(user)
    LaunchedEffect(authReadyState.value, token.value) {
        authRedirectEffect3(navController, authReadyState, token)
    }
    if (authReadyState.value && !token.value.isBlank()) {
        AddressListScreen(
            selectMode = selectMode,
            onBack = { navController.popBackSafely() },
            onEdit = { addressId -> navController.navigate(Routes.addressEdit(addressId ?: 0L)) },
            onCreate = { navController.navigate(Routes.addressEdit()) },
            onSelected = { picked ->
                // The picking screen reads the address from its own entry before the pop below.
                if (selectMode) navController.previousBackStackEntry?.savedStateHandle?.setPickedAddress(picked)
                onAddressSelected(picked.address_id)
            },
        )
    }
}

@Composable
fun AddressEditRoute(
    navController: NavHostController,
    viewModel: AddressEditViewModel?,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val entry = routeEntry()
    // The addressId argument is text; an empty or non-numeric value is 0L, a new address.
    val addressId = entry.arguments?.getString("addressId")?.toLongOrNull() ?: 0L
    val token = rememberUpdatedState(user)
    LaunchedEffect(authReadyState.value, token.value) {
        authReadyLoginRedirectFirst(navController, authReadyState, token)
    }
    if (authReadyState.value && !token.value.isBlank()) {
        AddressEditScreen(
            addressId = addressId,
            selectedState = entry.savedStateHandle,
            onBack = { navController.popBackSafely() },
            onLocationPick = { lat, lng -> navController.navigate(Routes.locationPicker(lat, lng)) },
            onPicked = { picked ->
                navController.previousBackStackEntry?.savedStateHandle?.setPickedAddress(picked)
            },
            vm = viewModel ?: viewModel(key = "address-edit-$addressId", factory = AddressEditViewModel.Factory(addressId)),
        )
    }
}

@Composable
fun PayeeDetailsRoute(
    navController: NavHostController,
    onBack: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val token = rememberUpdatedState(user)
    LaunchedEffect(authReadyState.value, token.value) {
        authReadyLoginRedirectSecond(navController, authReadyState, token)
    }
    if (authReadyState.value && !token.value.isBlank()) {
        PayeeBindScreen(
            onBack = onBack,
            onDone = {
                markPayeeBound(navController)
            },
        )
    }
}

// 通知上一页：收款方已绑定
internal fun markPayeeBound(controller: NavHostController) {
    // On the root entry previousBackStackEntry is null, so the safe calls make this do nothing.
    controller.previousBackStackEntry?.savedStateHandle?.setPayeeBound()
}

// 订单详情页：orderNo 必填（路由上为文本），refundId 可选（缺省 -1，按 0 处理）
@Composable
fun OrderDetailRoute(
    navController: NavHostController,
    onOrderPaid: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val entry = routeEntry()
    val orderNo = entry.arguments?.getString("orderNo")?.toLongOrNull() ?: 0L
    val token = rememberUpdatedState(user)
    LaunchedEffect(authReadyState.value, token.value) {
        authReadyLoginRedirectThird(navController, authReadyState, token)
    }
    // A missing or non-numeric orderNo leaves the destination blank.
    if (orderNo <= 0L) return
    if (!authReadyState.value || token.value.isBlank()) return
    // A page pushed from here sees this entry as its previous one, so markPayeeBound writes
    // into this handle.
    val refreshHandle = entry.savedStateHandle
    // The refund-evidence callback must put the order into OrderRefundEvidenceNav before
    // navigating, so the next page finds it cached.
    OrderDetailScreen(
        orderNo = orderNo,
        onOpenRefundDetail = { oNo, refundId ->
            navController.navigateRefundDetail(oNo, refundId)
        },
        onPayee = { navController.navigate("mine/payee") },
        onBack = { navController.popBackSafely() },
        onPay = { navController.navigate(Routes.orderPay(it)) },
        onRefund = { refundId ->
            // 跳转退款申请页
            navController.navigate(Routes.orderRefund(orderNo, refundId))
        },
        onOpenChat = { navController.navigate(Routes.chat(it)) },
        onComplaint = { navController.navigate(Routes.complaintSubmit(1, orderNo.toString())) },
        onPickAddress = { navController.navigate(Routes.addressList(select = true)) },
        onEditAddress = { navController.navigate(Routes.addressEdit(it)) },
        onOpenCompany = { companyId ->
            navController.navigate(Routes.company(companyId, source = "detail"))
        },
        onOpenInfo = { id -> navController.navigate(Routes.detail(id, "detail")) },
        onSubmitEvidence = { order ->
            OrderRefundEvidenceNav.put(order) // 缓存订单数据
            navController.navigate(Routes.orderRefundEvidence(orderNo, order.refund_id))
        },
        onRejectRefund = { refundId, updatedAt ->
            navController.navigate(Routes.orderRefundReject(orderNo, refundId, updatedAt))
        },
        onRejectReturn = { refundId ->
            navController.navigate(Routes.orderRefundRejectReturn(orderNo, refundId))
        },
        savedStateHandle = refreshHandle,
    )
}

/*
 * The refund detail screen. It leaves for login once auth is ready and the token is blank, and
 * stops when neither id is positive. Every screen action becomes a navigate or pop on the same
 * controller.
 */
@Composable
fun RefundDetailRoute(
    orderNo: String,
    refundId: Long,
    navController: NavHostController,
    onOrderCompleted: () -> Unit,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val tokenState = rememberUpdatedState(user)
    // The order number arrives as route text; text that is not a number counts as 0.
    val orderNo = orderNo.toLongOrNull() ?: 0L
    // orderNo 0 with refundId 5 still renders, and only both non-positive returns before any
    // effect is registered.
    if (orderNo <= 0L && refundId <= 0L) return
    LaunchedEffect(authReadyState.value, tokenState.value) {
        authReadyLoginRedirectFourth(navController, authReadyState, tokenState)
    }
    // The screen is composed only while a session is held.
    if (authReadyState.value && tokenState.value.isNotBlank()) {
        OrderRefundDetailScreen(
            orderNo,
            refundId.coerceAtLeast(0L),
            { popBackSafely(navController) },
            { conversationId -> navController.navigate(Routes.chat(conversationId)) },
            { orderNoValue ->
                navController.navigate(Routes.complaintSubmit(1, orderNoValue.toString()))
            },
            { targetOrderNo, targetRefundId ->
                navController.navigate(Routes.orderRefund(targetOrderNo, targetRefundId))
            },
            { order: TradeOrderData ->
                OrderRefundEvidenceNav.put(order)
                // Prefer the loaded order's key, fall back to the route's order number.
                val actualOrderNo = order.orderKey().takeIf { it > 0L } ?: orderNo
                // With orderKey() 0 and a route orderNo of 0 the result is 0, so no evidence
                // screen opens, though the order was already stored in OrderRefundEvidenceNav.
                if (actualOrderNo > 0L) {
                    navController.navigate(Routes.orderRefundEvidence(actualOrderNo, order.refund_id))
                }
            },
            { targetOrderNo, targetRefundId, updatedAt ->
                navController.navigate(Routes.orderRefundReject(targetOrderNo, targetRefundId, updatedAt))
            },
            { targetOrderNo, targetRefundId ->
                navController.navigate(Routes.orderRefundRejectReturn(targetOrderNo, targetRefundId))
            },
            { companyId ->
                navController.navigate(Routes.company(companyId, source = "detail"))
            },
            { id -> navController.navigate(Routes.detail(id, "detail")) },
            { onCustomerService(context, navController) },
            { navigateRootTab(navController, "home") },
            {
                // Same return-to-orders logic as navToOrders.
                val popped = navController.popBackStack("mine/orders?tab={tab}", false)
                if (!popped) navController.navigate(Routes.orderList())
            },
            { navController.navigate("mine/feedback") },
            { id -> navController.navigate(Routes.protocol(id)) },
        )
    }
}

/*
 * An order's refund form, refund evidence and refund rejection screens. Each route composes
 * nothing when the order number is not positive. Back actions go through popBackSafely on the
 * shared controller, and submitting a refund replaces the form with its detail screen.
 */
@Composable
fun RefundApplyRoute(
    orderNo: String,
    navController: NavHostController,
    refundId: Long,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val tokenState = rememberUpdatedState(user)
    // The order number arrives as route text; text that is not a number counts as 0.
    val orderNo = orderNo.toLongOrNull() ?: 0L
    // A missing orderNo reads as 0L, so the function returns here and composes nothing, not even
    // the effect below.
    if (orderNo <= 0L) return
    val authReady = authReadyState.value
    // Auth readiness and the token are both keys, so the effect restarts whenever either changes;
    // the states themselves are passed so the effect sees current values.
    LaunchedEffect(authReady, tokenState.value) { LoginRedirectWhenAuthReady(navController, authReadyState, tokenState).run() }
    // The screen is only shown once auth is ready and the token is non-blank.
    if (authReadyState.value && !tokenState.value.isBlank()) OrderRefundScreen(
        orderNo = orderNo,
        refundId = refundId.coerceAtLeast(0L),
        onBack = { popBackSafely(navController) },
        onSubmit = { newRefundId ->
            if (newRefundId > 0L) RefundDetailCache.invalidate(newRefundId)
            // Replace the refund form with the detail screen on the back stack.
            navController.navigate(Routes.orderRefundDetail(orderNo, newRefundId)) {
                // Inclusive popUpTo removes the form entry, so Back from the detail skips the
                // form; launchSingleTop avoids stacking a second copy of the detail.
                popUpTo("order/{orderNo}/refund?refundId={refundId}") { inclusive = true }
                launchSingleTop = true
            }
        },
        onOpenAgreement = { doc -> navController.navigate(Routes.protocol(doc)) },
    )
}

@Composable
fun RefundEvidenceRoute(
    orderNo: String,
    navController: NavHostController,
    refundId: Long,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val tokenState = rememberUpdatedState(user)
    // The order number arrives as route text; text that is not a number counts as 0.
    val orderNo = orderNo.toLongOrNull() ?: 0L
    if (orderNo <= 0L) return
    val authReady = authReadyState.value
    LaunchedEffect(authReady, tokenState.value) { popAndNavigateToLogin1(navController, authReadyState, tokenState) }
    if (authReadyState.value && !tokenState.value.isBlank()) OrderRefundEvidenceScreen(
        orderNo = orderNo,
        refundId = refundId.coerceAtLeast(0L),
        onBack = { popBackSafely(navController) },
        onClose = { popBackSafely(navController) },
    )
}

@Composable
fun RefundRejectRoute(
    orderNo: String,
    navController: NavHostController,
    refundId: Long,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val tokenState = rememberUpdatedState(user)
    // The order number arrives as route text; text that is not a number counts as 0.
    val orderNo = orderNo.toLongOrNull() ?: 0L
    // A missing updatedAt becomes an empty string, not null.
    val updatedAt = routeEntry().arguments?.getString("updatedAt").orEmpty()
    if (orderNo <= 0L) return
    val authReady = authReadyState.value
    LaunchedEffect(authReady, tokenState.value) { popAndNavigateToLogin2(navController, authReadyState, tokenState) }
    if (authReadyState.value && !tokenState.value.isBlank()) OrderRefundRejectScreen(
        orderNo = orderNo,
        refundId = refundId.coerceAtLeast(0L),
        expectedUpdatedAt = updatedAt,
        onBack = { popBackSafely(navController) },
        onSubmitted = { popBackSafely(navController) },
    )
}

/*
 * Three login-protected routes, for rejecting returned goods, complaint submission and order
 * payment. Each route reads its arguments from the back-stack entry. Once the session check is
 * done, it sends the user to login if the token is blank, and otherwise draws its screen. Leaving
 * the screen through back or completion always calls popBackSafely.
 */
@Composable
fun RejectReturnRoute(
    navController: NavHostController,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val entry = routeEntry()
    val authToken = rememberUpdatedState(user)
    // A missing or non-numeric order number gives 0L, which the next guard rejects, so nothing is
    // drawn and no login redirect runs.
    val orderNo = entry.arguments?.getString("orderNo")?.toLongOrNull() ?: 0L
    // A refund id left out (-1) is passed on as 0; it is not checked like orderNo.
    val refundId = (entry.arguments?.getLong("refundId") ?: 0L).coerceAtLeast(0L)
    if (orderNo <= 0L) return
    // Keyed on both values so the check runs again when either changes, e.g. a token cleared after
    // the session became ready triggers the redirect.
    LaunchedEffect(authReadyState.value, authToken.value) {
        popAndNavigateToLogin3(navController, authReadyState, authToken)
    }
    // The screen is shown only once the session check is done and a token is present.
    if (authReadyState.value && authToken.value.isNotBlank()) {
        OrderRefundRejectReturnScreen(
            refundId = refundId,
            orderId = orderNo,
            onBack = { navController.popBackSafely() },
            onSubmitted = { navController.popBackSafely() },
        )
    }
}

@Composable
fun ComplaintRoute(
    navController: NavHostController,
    viewModel: ViewModel?,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val entry = routeEntry()
    val authToken = rememberUpdatedState(user)
    // The type argument is text ("product" by default); a listing is the target unless a number
    // says otherwise.
    val type = entry.arguments?.getString("type")?.toIntOrNull() ?: ComplaintTargetType.INFORMATION
    // Unlike the order routes, there is no early return, so an id of 0 still reaches the screen.
    val targetId = (entry.arguments?.getLong("id") ?: 0L).toString()
    LaunchedEffect(authReadyState.value, authToken.value) {
        popAndNavigateToLogin4(navController, authReadyState, authToken)
    }
    if (authReadyState.value && authToken.value.isNotBlank()) {
        com.telrelia.app.ui.complaint.ComplaintSubmitScreen(
            targetType = type,
            targetId = targetId,
            onBack = { navController.popBackSafely() },
            onDone = { navController.popBackSafely() },
        )
    }
}

@Composable
fun PaymentRoute(
    orderNo: String,
    navController: NavHostController,
    savedStateHandle: SavedStateHandle,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val authToken = rememberUpdatedState(user)
    val orderNumber = orderNo.toLongOrNull() ?: 0L
    // Same guard as the refund route: an order number of 0 or less draws nothing.
    if (orderNumber <= 0L) return
    LaunchedEffect(authReadyState.value, authToken.value) {
        popAndNavigateToLogin5(navController, authReadyState, authToken)
    }
    if (authReadyState.value && authToken.value.isNotBlank()) {
        OrderPayScreen(
            orderNo = orderNumber,
            onBack = { navController.popBackSafely() },
            onPaid = {
                navController.popBackSafely()
            },
        )
    }
}

/** 生成订单 */
@Composable
fun ConfirmOrderRoute(
    navController: NavHostController,
    infoId: Long,
    conversationId: Long,
    peerUserId: Long,
    user: String,
    authReadyState: MutableState<Boolean>,
) {
    val entry = routeEntry()
    val tokenState = rememberUpdatedState(user)
    // The effect restarts whenever either value changes, so a user who is still blank once auth
    // is ready is sent to login.
    LaunchedEffect(authReadyState.value, tokenState.value) {
        navigateToLoginSingleTop(navController, authReadyState, tokenState)
    }
    // Until both conditions hold, this destination draws nothing while the effect above handles
    // leaving.
    if (authReadyState.value && tokenState.value.isNotBlank()) {
        GenerateOrderScreen(
            infoId = infoId.toInt(),
            conversationId = conversationId,
            peerUserId = peerUserId.toInt(),
            savedStateHandle = entry.savedStateHandle,
            onBack = remember(navController) { { popBackSafely(navController) } },
            onCreated = remember(navController) {
                { _: Long, recipientConvId: Long ->
                    popBackSafely(navController)
                    // Whatever route is on top after the pop decides this. For example, with
                    // chat/5 below the order screen, popping already returns to that chat, so no
                    // new navigation happens.
                    val hasPreviousChat = navController.currentBackStackEntry?.destination?.route?.startsWith("chat/") == true
                    // A new chat is opened only when no chat route was underneath and the
                    // recipient conversation id is positive. An id of zero or below does nothing
                    // beyond the pop.
                    if (!hasPreviousChat && recipientConvId > 0) {
                        navController.navigate(Routes.chat(recipientConvId))
                    }
                }
            },
            onPickAddress = remember(navController) { { navController.navigate(Routes.addressList(true)) } },
            onEditAddress = remember(navController) { { addressId: Long -> navController.navigate(Routes.addressEdit(addressId)) } },
            onPeerCleared = remember(navController) { { navController.navigateToPayee() } },
        )
    }
}

/** 设置 */
@Composable
fun SettingsRoute(
    navController: NavHostController,
    user: String,
) {
    val tokenState = rememberUpdatedState(user)
    SettingsScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onAccountManage = remember(navController) {
            { navController.navigate("mine/account_management") }
        },
        onAddressManage = remember(navController) {
            { navController.navigateToAddressList() }
        },
        onPaymentAccount = remember(navController) {
            { navController.navigateToPayee() }
        },
        onPushSettings = remember(navController) {
            { navController.navigateToMessageSettings() }
        },
        onBindPhone = remember(navController) {
            { navController.navigateToBindPhone() }
        },
        onPolicy = remember(navController) {
            { index: Int -> navController.navigateToProtocol(index) }
        },
        onPrivacyPermission = remember(navController) {
            { navController.navigateToPrivacyPermissions() }
        },
        onLogout = remember(navController) {
            { navController.navigateHomeSingleTop() }
        },
        onSwitchedAfterLogout = remember(navController) {
            { navController.navigateHomeSingleTopRetry() }
        },
        onSwitchAccount = remember(navController) {
            { navController.navigateToSwitchAccount() }
        },
        onCrashLog = remember(navController) {
            { navController.navigateToCrashLog() }
        },
        onFeedback = remember(navController) {
            { navController.navigateToFeedback() }
        },
        onAbout = remember(navController) {
            { navController.navigateToAbout() }
        }
    )
    // This effect also runs on first composition, so opening settings with a blank token leaves
    // for home at once, just as logging out does later.
    LaunchedEffect(tokenState.value) {
        NavigateHomeWhenTokenBlankThird(navController, tokenState).run()
    }
}

/*
 * Extension functions on NavHostController wrap each navigate call, using either a fixed route
 * string or a Routes builder. The route composables pass these functions to the screens as
 * callbacks, and every back action pops the current entry. Both feedback routes take the token
 * state and use it twice: as the effect key and as the gate for showing the screen.
 */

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
fun AboutRoute(
    navController: NavHostController,
) {
    // The protocol callback passes the agreement type Int straight to Routes.protocol.
    AboutScreen(
        onBack = { navController.popBackStack() },
        onOpenProtocol = { navController.navigateToProtocol(it) },
    )
}

@Composable
fun FeedbackHistoryRoute(
    navController: NavHostController,
    user: String,
) {
    val isLoggedIn = rememberUpdatedState(user)
    // The effect restarts whenever isLoggedIn.value changes and cancels the previous run; it gets
    // the State itself, so it can read later values.
    LaunchedEffect(isLoggedIn.value) { tokenLoginRedirectFirst(navController, isLoggedIn) }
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
fun FeedbackRoute(
    navController: NavHostController,
    viewModel: ViewModel?,
    user: String,
) {
    val isLoggedIn = rememberUpdatedState(user)
    LaunchedEffect(isLoggedIn.value) { tokenLoginRedirectSecond(navController, isLoggedIn) }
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

/*
 * Account-related destinations, turning screen callbacks into NavHostController calls so the
 * screens never touch navigation themselves. The routes that need a session watch the token and,
 * once it turns blank, send the user to login or home. Change-phone passes a refresh flag back to
 * the "mine" entry before popping.
 */
@Composable
fun FeedbackDetailRoute(navController: NavHostController, viewModel: ViewModel?, user: String) {
            val state = rememberUpdatedState(user)
            // Bundle.getLong gives 0L for an absent key, so missing arguments and a missing id
            // both end up as 0L, which the guard below rejects.
            val feedbackId = routeEntry().arguments?.getLong("feedbackId") ?: 0L
            // Keyed on state.value, so it reruns on every change.
            LaunchedEffect(state.value) {
                tokenLoginRedirectThird(navController, state)
            }
            // Draws nothing while the redirect is pending or the id is invalid, e.g. feedbackId 0.
            if (state.value.isBlank() || feedbackId <= 0L) return
            FeedbackDetailScreen(
                feedbackId = feedbackId,
                onBack = { navController.popBackStack() },
            )
        }

@Composable
fun AccountManagementRoute(navController: NavHostController, user: String) {
            val state = rememberUpdatedState(user)
            // The screen is composed before the check and has no early return, so it shows briefly
            // even when the state is blank.
            AccountManagementScreen(
                onBack = { navController.popBackStack() },
                onChangePhone = { navController.navigate("mine/change_phone") },
                onDeleteAccount = { navController.navigate("mine/delete_account") },
            )
            LaunchedEffect(state.value) {
                NavigateHomeWhenTokenBlank(navController, state).run()
            }
        }

@Composable
fun DeleteAccountRoute(navController: NavHostController, viewModel: ViewModel?, user: String) {
            val state = rememberUpdatedState(user)
            LaunchedEffect(state.value) {
                NavigateHomeWhenTokenBlankAgain(navController, state).run()
            }
            // Skips the screen while the redirect is pending.
            if (state.value.isBlank()) return
            DeleteAccountScreen(
                onBack = { navController.popBackStack() },
                onSuccess = {
                    navController.navigate("home") {
                        // Pops the existing "home" entry inclusive, plus everything above it, so a
                        // fresh "home" is left as the only page above whatever lay below it.
                        popUpTo("home") { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onHome = {
                    navController.navigate("home") {
                        popUpTo("home") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

@Composable
fun PrivacyPermissionsRoute(navController: NavHostController) {
            PrivacyPermissionScreen(
                onBack = { navController.popBackStack() },
            )
        }

@Composable
fun ChangePhoneRoute(navController: NavHostController) {
            ChangePhoneScreen(
                onBack = { navController.popBackStack() },
                onSaved = {
                    // 通知“我的”页面刷新个人资料
                    runCatching {
                        // getBackStackEntry throws when "mine" is not on the stack; runCatching
                        // drops the flag then but still pops. The flag is set before popping so
                        // "mine" can read it on return.
                        navController.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true)
                    }
                    navController.popBackStack()
                },
            )
        }

/*
 * Profile, phone binding, account switching, registration and crash-log destinations. Several
 * screens share one signal: before leaving, they set "mine_profile_refresh" to true in the saved
 * state of the "mine" back-stack entry, so that page can pick it up when it shows again.
 */
@Composable
fun ProfileEditRoute(navController: NavHostController) {
            ProfileEditScreen(
                onBack = { navController.popBackStack() },
                onSaved = {
                    // 通知"我的"页面刷新资料
                    try {
                        // getBackStackEntry throws when no "mine" entry is on the stack, so the
                        // catch lets the screen still close without the refresh flag.
                        navController.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true)
                    } catch (e: Throwable) { }
                    navController.popBackSafely()
                }
            )
        }

// The refresh flag is set before popping, while the "mine" entry still holds a saved state
// that can be written. Binding uses the change-phone screen in its direct-bind mode.
@Composable
fun BindPhoneRoute(navController: NavHostController, savedStateHandle: SavedStateHandle) {
            ChangePhoneScreen(
                onBack = { navController.popBackStack() },
                onSaved = {
                    // 通知"我的"页面刷新资料
                    try { navController.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true) } catch (e: Throwable) { }
                    navController.popBackStack()
                },
                true
            )
        }

// 切换账号页面
@Composable
fun SwitchAccountRoute(navController: NavHostController) {
            SwitchAccountScreen(
                onBack = { navController.popBackStack() },
                onAddExistingAccount = {
                    navController.navigate(Routes.login("add_existing"))
                },
                onCreateNewAccount = {
                    navController.navigate("mine/register_method")
                },
                onReLoginAccount = { account ->
                    // 以验证码方式登录所选账号
                    navController.navigate(Routes.login("sms", userId = account.userId))
                },
                onSwitched = {
                    // 通知"我的"页面刷新，回到"我的"页面（弹出设置页及其上的页面）
                    try { navController.getBackStackEntry("mine").savedStateHandle.set("mine_profile_refresh", true) } catch (e: Throwable) { }
                    navController.navigate("mine") {
                        // Removes "mine/settings" and everything above it, so the user does not
                        // land back in settings.
                        popUpTo("mine/settings") { inclusive = true }
                        // Reuses an existing "mine" entry on top instead of stacking a second
                        // copy, so the flag set above is read by that entry.
                        launchSingleTop = true
                    }
                }
            )
        }

// 注册方式选择页面
@Composable
fun RegisterMethodRoute(navController: NavHostController) {
            RegisterMethodScreen(
                onBack = { navController.popBackStack() },
                onCreateWithNewPhone = {
                    navController.navigate(Routes.login("new_phone"))
                },
                onAssistCreateAllowed = {
                    navController.navigate(Routes.login("create_new"))
                }
            )
        }

// 崩溃日志查看页面
@Composable
fun CrashLogRoute(onBack: () -> Unit) {
            CrashLogScreen(
                onNavigateBack = onBack
            )
        }

/*
 * Composable bodies for several navigation destinations. Each one reads its route arguments from
 * the back stack entry and passes them to a screen, along with callbacks that drive the shared
 * NavHostController. Back actions pop the stack, and forward actions push routes built by Routes.
 */
@Composable
fun LocationPickerRoute(
    tencentKey: String,
    onConfirm: (Double, Double, String) -> Unit,
    onBack: () -> Unit,
) {
    val entry = routeEntry()
    // The coordinates arrive as strings, so a missing or non-numeric value becomes null instead of
    // failing.
    val lat = entry.arguments?.getString("lat")?.toDoubleOrNull()
    val lng = entry.arguments?.getString("lng")?.toDoubleOrNull()
    LocationPickerScreen(
        initialLatitude = lat,
        initialLongitude = lng,
        onCancel = onBack,
        onConfirm = { loc ->
            // 把选中的位置交给上一页后返回
            onConfirm(loc.latitude, loc.longitude, loc.address)
        },
        tencentKey = tencentKey,
    )
}
/**
 * The title argument has an empty-string default, so a route can leave the title out.
 */
private val webViewUrlArguments = listOf(navArgument("url") { type = NavType.StringType })
private val webViewTitleArguments = listOf(navArgument("title") { type = NavType.StringType; defaultValue = "" })

@Composable
fun WebViewRoute(navController: NavHostController) {
    val entry = routeEntry()
    WebViewScreen(
        url = entry.arguments?.getString("url") ?: "",
        title = entry.arguments?.getString("title") ?: "",
        onBack = { navController.popBackStack() }
    )
}
private val protocolIdArguments = listOf(navArgument("id") { type = NavType.IntType })

@Composable
fun ProtocolRoute(navController: NavHostController) {
    // The id is the route's Long argument.
    val id = (routeEntry().arguments?.getLong("id") ?: 0L).toInt()
    ProtocolScreen(protocolId = id, onBack = { navController.popBackStack() })
}
private val userIdArguments = listOf(navArgument("userId") { type = NavType.IntType })

@Composable
fun UserProfileRoute(
    navController: NavHostController,
    onOpenHomeProfileMine: () -> Unit,
    onOpenInfoDetail: (Int) -> Unit,
) {
    // The uid is kept for the publisher check below, which compares a clicked user against the
    // profile being shown.
    val uid = (routeEntry().arguments?.getLong("userId") ?: 0L).toInt()
    UserProfileScreen(
        userId = uid,
        onBack = { navController.popBackStack() },
        onItemClick = onOpenInfoDetail,
        onOpenCompany = { id ->
            navController.navigate(Routes.company(id, source = "user_profile")) {
                // 恢复目标页之前保存的状态
                restoreState = true
            }
        },
        onOpenUser = { id ->
            // 点击自己头像不跳转
            if (id != uid) navController.navigate(Routes.userProfile(id))
        },
        onOpenCustomerService = { url -> navController.navigate(Routes.webView(url, "在线客服")) },
        onLoginRequired = { navController.navigate(Routes.login()) { launchSingleTop = true } },
    )
}
private val priceFuturesIdArguments = listOf(navArgument("priceFuturesId") { type = NavType.IntType })

@Composable
fun QuoteHistoryRoute(onBack: () -> Unit) {
    // priceFuturesId is the route's Long argument.
    val instrumentId = (routeEntry().arguments?.getLong("priceFuturesId") ?: 0L).toInt()
    QuoteHistoryScreen(id = instrumentId, onBack = onBack)
}

/*
 * Extension helpers on NavHostController open the search and search-result screens, switch root
 * tabs, route app links and pop the back stack. Search entry points normalize the city filter,
 * derive a route type through SearchCategory, log a BehaviorTracker event and then navigate. App
 * links go through AppLinkRouter with one lambda per destination type, and refund links invalidate
 * RefundDetailCache before navigating. Back pops share the file-level timestamp lastNavBackAtMs
 * across every controller.
 */
private const val ExitConfirmIntervalMs = 2000L
private const val NavBackDebounceMs = 400L

// Time of the last accepted back navigation, shared by all controllers.
private var lastNavBackAtMs = 0L

private val RootTabRoutes = setOf("home", "location_recommend", "mine/messages", "mine")

// Pops the back stack unless a pop happened within the debounce window or nothing is below.
private fun NavHostController.popBackSafely(): Boolean {
    val now = System.currentTimeMillis()
    // The window is measured from the last accepted pop: with a pop at 10,000 ms, a call at 10,300
    // ms gives 300 < 400 and is rejected.
    if (now - lastNavBackAtMs < NavBackDebounceMs) {
        return false
    }
    if (previousBackStackEntry == null) {
        return false
    }
    // The timestamp is set only when a pop is attempted, so rejected calls never extend the
    // window.
    lastNavBackAtMs = now
    return popBackStack()
}

fun NavHostController.openSearch(
    placeholder: String = "",
    type: Int = 0,
    source: String = "",
    cityCode: Long? = null,
    cityName: String? = null,
) {
    // Null, zero and negative codes all collapse to 0L, so -5 becomes 0.
    val normalizedCityCode = cityCode?.takeIf { it > 0L } ?: 0L
    val normalizedCityName = cityName.orEmpty().trim()
    // hasCityFilter receives null whenever the code normalized to 0.
    val routeType = SearchCategory.coerceRouteType(
        type,
        SearchCategory.hasCityFilter(normalizedCityCode.takeIf { it > 0L }),
    )
    BehaviorTracker.track(
        "search_entry",
        mapOf(
            "source" to source,
            "search_type" to routeType,
            "placeholder" to placeholder.trim(),
            "city_code" to normalizedCityCode,
            "city_name" to normalizedCityName,
        ),
    )
    // launchSingleTop stops a second copy of the route stacking on top when it is already at the
    // top of the back stack.
    navigate(Routes.search(placeholder, routeType, normalizedCityCode, normalizedCityName)) {
        launchSingleTop = true
        restoreState = true
    }
}

fun NavHostController.openSearchResult(
    keyword: String,
    type: Int = 0,
    source: String = "",
    cityCode: Long? = null,
    cityName: String? = null,
) {
    // A blank keyword returns before tracking, so no submit event is logged.
    if (keyword.isBlank()) {
        return
    }
    val normalizedCityCode = cityCode?.takeIf { it > 0L } ?: 0L
    val normalizedCityName = cityName.orEmpty().trim()
    val routeType = SearchCategory.coerceRouteType(
        type,
        SearchCategory.hasCityFilter(normalizedCityCode.takeIf { it > 0L }),
    )
    BehaviorTracker.track(
        "search_submit",
        mapOf(
            "source" to source,
            "keyword" to keyword.trim(),
            "search_type" to routeType,
            "city_code" to normalizedCityCode,
            "city_name" to normalizedCityName,
        ),
    )
    // The route gets the untrimmed keyword, while the tracked event gets the trimmed one.
    navigate(Routes.searchResult(keyword, routeType, normalizedCityCode, normalizedCityName)) {
        launchSingleTop = true
        restoreState = true
    }
}

// Switches to a root tab, saving the state of the tab being left.
private fun NavHostController.navigateRootTab(route: String) {
    // Reselecting the current tab is a no-op.
    if (currentDestination?.route == route) {
        return
    }
    navigate(route) {
        // Popping up to home keeps only one tab above it at a time, and saveState preserves the
        // state of the popped entries for restoreState to bring back.
        popUpTo("home") {
            saveState = true
        }
        launchSingleTop = true
        // Home itself is never popped, so the state saved under its id is the tab just left:
        // restoring it would put that tab back on top of home.
        restoreState = route != "home"
    }
}

private fun NavHostController.openAppLink(
    url: String,
    context: Context,
    webViewTitle: String = "",
    source: String = "deep_link",
    onOpenPublish: (() -> Unit)? = null,
    onOpenCustomerService: (() -> Unit)? = null,
) {
    // The handlers are passed by position, so their order must match the AppLinkHandlers
    // constructor.
    AppLinkRouter.open(
        url,
        AppLinkHandlers(
            { id -> navigate(Routes.detail(id, source)) },
            { id ->
                navigate(Routes.company(id, source = source)) {
                    // Of the link destinations, only the company route restores saved state.
                    restoreState = true
                }
            },
            { link, title -> navigate(Routes.webView(link, title.ifBlank { webViewTitle })) },
            { id -> navigate(Routes.feedbackDetail(id)) },
            { orderNo -> navigate(Routes.orderDetail(orderNo)) },
            { orderNo, refundId -> navigateRefundDetail(orderNo, refundId) },
            onOpenPublish,
            { id -> navigate(Routes.protocol(id)) },
            onOpenCustomerService,
        ),
        context,
        webViewTitle,
    )
}

// Drops any cached refund detail so the screen reloads fresh data.
private fun NavHostController.navigateRefundDetail(orderNo: Long, refundId: Long) {
    // A refundId of zero or less skips invalidation but still navigates.
    if (refundId > 0L) {
        RefundDetailCache.invalidate(refundId)
    }
    navigate(Routes.orderRefundDetail(orderNo, refundId))
}

// Forms of the helpers above that take the controller as their first argument.
@JvmName("navigateRootTabOf")
private fun navigateRootTab(navController: NavHostController, route: String) = navController.navigateRootTab(route)

@JvmName("popBackSafelyOf")
private fun popBackSafely(navController: NavHostController): Boolean = navController.popBackSafely()

@JvmName("navigateRefundDetailOf")
private fun navigateRefundDetail(navController: NavHostController, orderNo: Long, refundId: Long) =
    navController.navigateRefundDetail(orderNo, refundId)

/*
 * Wraps Compose state reads and writes in small helpers, and routes publish, root-tab and
 * customer-service actions through the NavHostController after logging each with BehaviorTracker.
 * Actions that need a signed-in user read the auth token, and a blank token sends the user to the
 * login route instead. The back-press handler keeps the last press time in a MutableLongState
 * owned by the caller, so the same state object must be passed on every press. The four transition
 * functions only forward the scope to the matching nav animation.
 */
// Small state helpers, navigation callbacks for the root tabs, the customer service and
// back-press handlers, and the NavHost transition factories.
private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun createLongState() = mutableLongStateOf(0L)

private fun readLong(state: MutableLongState) = state.longValue

private fun createStringState() = mutableStateOf("")

private fun readText(state: MutableState<String>) = state.value

private fun readValue(state: MutableState<String>) = state.value

private fun readCityCode(state: MutableState<Long?>) = state.value

private fun readToken(state: State<String>) = state.value

private fun writeLong(state: MutableLongState, value: Long) { state.longValue = value }

/**
 * Does nothing when shouldEnsure is false, so callers can pass a condition instead of branching
 * themselves.
 */
private fun ensureNotificationChannel(context: Context, shouldEnsure: Boolean) {
    if (shouldEnsure) {
        AppNotificationHelper.ensureChannel(context)
    }
}

internal suspend fun ensureLocationCityCode(state: MutableState<Long?>): Long? {
    // Null, zero and negative codes all yield null, so 5 returns 5 while 0 returns null.
    return readCityCode(state)?.takeIf { it > 0L }
}

private fun onPublishEntry(navController: NavHostController, authToken: State<String>, source: String) {
    // Tracking happens before the login check, so entries from signed-out users are still counted,
    // with logged_in false.
    BehaviorTracker.track(
        "publish_entry",
        mapOf("source" to source, "logged_in" to readToken(authToken).isNotBlank())
    )
    if (readToken(authToken).isBlank()) {
        navController.navigate(Routes.login())
    } else {
        navController.navigate("publish")
    }
}

private fun onLocationTab(navController: NavHostController) {
    BehaviorTracker.track("location")
    navigateRootTab(navController, "location_recommend")
}

private fun onMessagesTab(navController: NavHostController, authToken: State<String>) {
    BehaviorTracker.track("messages")
    // A blank token redirects to login instead of opening the messages tab.
    if (readToken(authToken).isBlank()) {
        navController.navigate(Routes.login())
    } else {
        navigateRootTab(navController, "mine/messages")
    }
}

private fun onMineTab(navController: NavHostController) {
    BehaviorTracker.track("mine")
    navigateRootTab(navController, "mine")
}

private fun onCustomerService(context: Context, navController: NavHostController) {
    BehaviorTracker.track("customer_service_click", mapOf("source" to "deep_link"))
    // If resolve throws, the click falls back to OpenWeChat instead of failing.
    val result = runCatching { CustomerServiceHelper.resolve() }
        .getOrDefault(CustomerServiceHelper.OpenResult.OpenWeChat)
    // The lambda is handed to apply for results that open a URL, and it pushes the in-app web
    // view; a null or blank returned tip shows no toast.
    val tip = CustomerServiceHelper.apply(context, result) { url ->
        navController.navigate(Routes.webView(url, "在线客服"))
    }
    if (!tip.isNullOrBlank()) {
        AppToast.show(tip)
    }
}

// A second back press within two seconds closes the activity.
private fun onBackPressed(context: Context, lastBackPressAt: MutableLongState) {
    val now = System.currentTimeMillis()
    // The state starts at 0, so the first press always only records the time. For example, presses
    // at 10000 and 11500 differ by 1500, which is under 2000, so the activity finishes. Presses at
    // 10000 and 12000 differ by exactly 2000, which fails the check, so the time is reset and the
    // hint shows again.
    if (now - readLong(lastBackPressAt) < 2000L) {
        // The pending hint is cleared first; finish runs only when the context is an Activity.
        AppToast.clear()
        (context as? Activity)?.finish()
    } else {
        writeLong(lastBackPressAt, now)
        // The hint lasts 2000 ms, the same length as the exit window.
        AppToast.show("再按一次退出知回收", 2000L)
    }
}

private fun navEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    scope.navEnter()

private fun navExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    scope.navExit()

private fun navPopEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
    scope.navPopEnter()

private fun navPopExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
    scope.navPopExit()

/*
 * Wires navigation callbacks for login, account switching, protocol pages and the detail
 * destination onto one NavHostController. After login, the mine entry's saved state is flagged for
 * a profile refresh, then the stack pops back to switch-account or mine, or navigates fresh to
 * mine when neither is present. Small builder helpers set up int and string route arguments and
 * the info deep link. The detail composable reads infoId from its entry, scopes a view model to
 * that entry and maps each screen callback to a route.
 */
/**
 * After a successful login, asks the mine screen to refresh its profile and returns to it,
 * replacing the login entry when mine is no longer on the back stack.
 */
private fun onLoginSuccess(
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
    count: Int,
    intent: LoginEntryIntent,
) {
    // getBackStackEntry throws when "mine" is not on the back stack, so runCatching makes the
    // refresh flag best-effort.
    runCatching {
        controller.getBackStackEntry("mine").savedStateHandle["mine_profile_refresh"] = true
    }
    // Only a plain login with count at most zero goes straight to mine; a positive count or any of
    // the three account-adding intents tries switch-account first.
    if (count <= 0 && intent != LoginEntryIntent.AddExisting && intent != LoginEntryIntent.CreateNew &&
        intent != LoginEntryIntent.CreateWithNewPhone
    ) {
        if (!controller.popBackStack("mine", inclusive = false)) {
            runCatching {
                controller.navigate("mine") {
                    // Removing the login entry inclusively keeps Back on mine from reopening
                    // login.
                    popUpTo(backStackEntry.destination.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    } else {
        if (!controller.popBackStack("mine/switch_account", inclusive = false) &&
            !controller.popBackStack("mine", inclusive = false)
        ) {
            runCatching {
                controller.navigate("mine") {
                    popUpTo(backStackEntry.destination.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}

private fun onSwitchAccount(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    // An existing switch-account entry is reused; navigation happens only when none is on the
    // stack.
    if (!controller.popBackStack("mine/switch_account", inclusive = false)) {
        controller.navigate("mine/switch_account") {
            popUpTo(backStackEntry.destination.id) { inclusive = true }
            launchSingleTop = true
        }
    }
}

internal fun onLoginSkip(controller: NavHostController) {
    BehaviorTracker.track("login_skip")
    controller.popBackStack()
}

private fun NavDeepLinkDslBuilder.infoDeepLink() {
    uriPattern = DeepLinks.INFO_URI_PATTERN
}

/*
 * Argument builders that give each typed argument a default.
 */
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
 * The default of 0 lets routes omit the argument. For example, select becomes 0, which leaves
 * select mode off.
 */
fun NavArgumentBuilder.navArgIntType() {
    type = NavType.IntType
    defaultValue = 0
}

fun NavArgumentBuilder.navArgLongType() {
    type = NavType.LongType
    defaultValue = 0L
}

/**
 * Int argument defaulting to 1, matching the fallback used for the complaint type.
 */
private fun NavArgumentBuilder.intArgWithDefaultOne() {
    type = NavType.IntType
    defaultValue = 1
}

private fun NavArgumentBuilder.stringArg() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.longArg() {
    type = NavType.LongType
}

private fun NavArgumentBuilder.intArg() {
    type = NavType.IntType
}

/**
 * A default of 0L matches how the order routes treat zero as absent.
 */
private fun NavArgumentBuilder.longArgWithDefaultZero() {
    type = NavType.LongType
    defaultValue = 0L
}

private fun NavArgumentBuilder.intArgWithDefaultZero() {
    type = NavType.IntType
    defaultValue = 0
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

/*
 * Navigation helpers for a Compose NavHost: small functions send the controller to detail, home,
 * order list, feedback, payee and protocol destinations, two builders make route arguments Long,
 * and orderRefundRoute renders the refund detail screen. That route reads orderNo and refundId
 * from its back stack entry, stops when neither is positive, and leaves through popBackSafely once
 * the refund is hidden or its keyword is blank. Every screen action becomes a navigate or pop on
 * the same controller.
 */
internal fun navToDetail(controller: NavHostController, id: Int) {
    controller.navigate(Routes.detail(id, "detail"))
}

internal fun navToHome(controller: NavHostController) {
    navigateRootTab(controller, "home")
}

// Go back to an order list already on the stack, or open a new one.
internal fun navToOrders(controller: NavHostController) {
    // With inclusive false, popBackStack returns false when no entry with this route pattern is on
    // the stack, and only then is a new list pushed.
    val popped = controller.popBackStack("mine/orders?tab={tab}", false)
    if (!popped) {
        controller.navigate(Routes.orderList())
    }
}

internal fun navToFeedback(controller: NavHostController) {
    controller.navigate("mine/feedback")
}

internal fun navToPayee(controller: NavHostController) {
    controller.navigate("mine/payee")
}

internal fun navToProtocol(controller: NavHostController, id: Int) {
    controller.navigate(Routes.protocol(id))
}

internal fun configureLongArg(builder: NavArgumentBuilder) {
    builder.type = NavType.LongType
}

internal fun configureLongArgWithDefault(builder: NavArgumentBuilder) {
    // Setting the type without a default makes the argument required.
    builder.type = NavType.LongType
    // A missing argument then reads as 0L, which orderRefundRoute treats as not set.
    builder.defaultValue = 0L
}
