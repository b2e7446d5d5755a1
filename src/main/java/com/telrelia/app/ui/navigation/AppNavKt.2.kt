/*
 * Registers every screen of the app on the navigation graph, mapping each route string, with its
 * path and query arguments, to a route composable. The host passes in shared state (the user, the
 * login prompt flag, the chosen province and city, and a coroutine scope), and screens read
 * userState.value when they compose. Screens hand results back by writing into another back stack
 * entry's savedStateHandle and then popping, so the caller finds the value when it resumes. Moves
 * to other screens go through safeNavigate or safeNavigateToHome with a Context. Bottom tab routes
 * turn off every enter, exit and pop transition, so switching tabs swaps the screen with no
 * animation.
 */
package com.telrelia.app.ui.navigation

import android.content.Context
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.telrelia.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
  userState: State<User?>,
  scope: CoroutineScope,
  provinceState: MutableState<String>,
  cityState: MutableState<String>,
  loginPromptState: MutableState<Boolean>,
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
            }
            cityState.value = region.cityName
            provinceState.value = region.provinceName
            controller.popBackStack()
          },
          savedStateHandle = entry.savedStateHandle,
          viewModel = null,
        )
      }

      // Messages tab, with transitions disabled like the other tabs. It gets loginPromptState so
      // it can raise the shared login prompt.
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
          loginPromptState = loginPromptState,
        )
      }

      // Closes by popping its own entry rather than calling the host's onBack.
      composable("mine/messages/settings") { entry ->
        MineMessagesSettingsRoute(
          onBack = { controller.popBackStack() },
          user = userState.value,
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
        )
      }

      // On success it sets MINE_ALBUM_RELOAD_REQUEST_KEY to 1L on the previous entry and then
      // pops. previousBackStackEntry must be read before the pop, because afterwards it points at
      // a different entry.
      composable("mine/add_company") { entry ->
        MineAddCompanyRoute(
          onBack = { controller.popBackStack() },
          onCompanyAdded = {
            controller.previousBackStackEntry?.savedStateHandle?.set(MINE_ALBUM_RELOAD_REQUEST_KEY, 1L)
            controller.popBackStack()
          },
          user = userState.value,
          loginPromptState = loginPromptState,
        )
      }

      // companyId is a required Long path argument. On save it sends the same reload signal to the
      // previous entry as adding a company does.
      composable(
        route = "mine/company_edit/{companyId}",
        arguments = listOf(navArgument("companyId") { type = NavType.LongType }),
      ) { entry ->
        MineCompanyEditRoute(
          companyId = entry.arguments?.getLong("companyId") ?: 0L,
          onBack = { controller.popBackStack() },
          onSaved = {
            controller.previousBackStackEntry?.savedStateHandle?.set(MINE_ALBUM_RELOAD_REQUEST_KEY, 1L)
            controller.popBackStack()
          },
          user = userState.value,
          loginPromptState = loginPromptState,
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
          inviteId = entry.arguments?.getLong("inviteId") ?: 0L,
          onBack = { controller.popBackStack() },
          onOpenCompany = { targetCompanyId ->
            controller.safeNavigate(ctx, "company/$targetCompanyId?autoContact=false&source=company_invite")
          },
          onChangeAccount = { controller.safeNavigate(ctx, "mine/switch_account") },
          onRegisterAccount = { controller.safeNavigate(ctx, "mine/register_method") },
          user = userState.value,
          loginPromptState = loginPromptState,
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
        deepLinks = listOf(navDeepLink { uriPattern = "telrelia://detail/{infoId}?source={source}" }),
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
        )
      }

      // Passes the controller, the user and loginPromptState.
      composable("mine/bills") { entry ->
        BillsRoute(
          navController = controller,
          user = userState.value,
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
        )
      }

      // Closes by popping its own entry.
      composable("mine/payee") { entry ->
        PayeeDetailsRoute(
          onBack = { controller.popBackStack() },
          user = userState.value,
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
        )
      }

      // Takes the same arguments as the other refund routes, but passes only the controller, the
      // user and the login prompt state.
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
          loginPromptState = loginPromptState,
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
