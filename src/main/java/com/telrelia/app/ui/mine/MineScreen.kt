/*
 * The "我的" tab: a header with the avatar and name (or the login entry when logged out), the order
 * counts by stage, the my-companies entry, shortcuts to the user's own pages and customer service,
 * and a recommendation feed with a supply/demand switch, above the main dock. MineViewModel holds
 * the header, counts, companies and feed; MineHeaderLoader binds it to the stored session. Counts
 * and companies are refreshed each time the page resumes while logged in. The my-companies entry
 * loads the list and opens MyCompanyDialog, whose set-default, delete and unbind actions go
 * through the helpers beside this file; invite opens CompanyInviteDialog.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.company.CompanyInviteDialog
import com.telrelia.app.ui.company.MyCompanyDialog
import com.telrelia.app.ui.components.DockTab
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MainDock
import com.telrelia.app.ui.components.WaterfallFeed
import com.telrelia.app.ui.components.WaterfallFeedSkeleton
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.mainDockContentBottomInset
import com.telrelia.app.ui.components.waterfallListFooter
import kotlinx.coroutines.launch

private val MinePageBg = Color(0xFFF5F6F8)
private val MineGreen = Color(0xFF11B658)
private val MineTextPrimary = Color(0xFF1D232F)
private val MineTextHint = Color(0xFF8A93A3)

/** 订单入口：标签与订单列表的 tab 下标一一对应 */
private val MineOrderEntries = listOf("待确认" to 1, "待付款" to 2, "待发货" to 3, "待收货" to 4, "退款/售后" to 5)

/**
 * The composable reads state from MineViewModel and from the app's message store. It keeps only
 * dialog state locally: the company list, the default company id and the invite target. Every
 * entry that needs an account sends a logged-out user to onLogin instead, and order counts are
 * forced to 0 while logged out. Company actions run in coroutines from this screen's scope and
 * call onCompanyMatchChanged after each helper returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MineScreen(
    onHome: () -> Unit,
    onLogin: () -> Unit,
    onOpenMyPublish: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenBrowseHistory: () -> Unit,
    onOpenOrders: (tab: Int) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfileEdit: () -> Unit,
    onOpenCompany: (companyId: Int) -> Unit,
    onEditCompany: (companyId: Int) -> Unit,
    onAddCompany: () -> Unit,
    onOpenLink: (url: String) -> Unit,
    onCardClick: (infoId: Int, source: String) -> Unit,
    onMerchant: (companyId: Int, source: String) -> Unit,
    onPublisherClick: (userId: Int) -> Unit = {},
    onOpenBills: () -> Unit = {},
    onLocation: () -> Unit = {},
    onPublish: () -> Unit = {},
    onMessages: () -> Unit = {},
    onTabSelected: () -> Unit = {},
    onCompanyMatchChanged: () -> Unit = {},
    locationLabel: String = "位置",
    savedStateHandle: SavedStateHandle? = null,
    model: MineViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val listState = rememberLazyListState()
    // Remembered so that loading the list and every dialog action share one repository instance
    // across recompositions.
    val companyRepo = remember { CompanyInviteRepository() }

    MineHeaderLoader(model, savedStateHandle)
    val token = rememberMineToken()
    // Login state is only whether the stored token is non-blank. Every gate on this page reads
    // this value.
    val loggedIn = token.isNotBlank()
    val header by model.header.collectAsState()
    val recommend by model.recommend.collectAsState()
    val orderCounts by model.orderCounts.collectAsState()
    val myCompanies by model.myCompanies.collectAsState()
    // Collected from the app-wide store, starting at 0. The dock shows it only while logged in.
    val unreadCount by TelreliaApp.instance.messageStore.unreadCountFlow.collectAsState(initial = 0)

    // The my-companies dialog shows while this list is non-null; the default id marks its row.
    val companyPicker = remember { mutableStateOf<List<MyCompanyItem>?>(null) }
    // Held as a state object rather than delegated, so the helpers can receive it and write to it
    // from their coroutines. The same holds for companyPicker.
    val defaultCompanyId = remember { mutableIntStateOf(0) }
    // 0 means no invite dialog is open. Any positive id opens CompanyInviteDialog for that
    // company.
    var inviteCompanyId by remember { mutableIntStateOf(0) }

    // A logout closes whatever company dialog was open for the previous account.
    DisposableEffect(loggedIn) {
        // Runs whenever loggedIn changes. Only the switch to logged-out clears the dialogs, and
        // logging in opens nothing.
        if (!loggedIn) {
            companyPicker.value = null
            inviteCompanyId = 0
        }
        MineScreenDisposeResult()
    }
    // Counts and companies go stale while other pages are on top, so every resume refreshes them.
    DisposableEffect(lifecycleOwner, loggedIn) {
        // The observer captures loggedIn, so the effect is keyed on it and re-registered on
        // change. Because registration on a resumed lifecycle fires ON_RESUME at once, logging in
        // while this page is visible refreshes counts immediately.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && loggedIn) scope.launch { refreshCounts(model) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Paging of the recommendation feed is allowed only after its first load has finished with
    // items and the model reports more to fetch.
    listState.collectLoadMoreAtEnd(
        enabled = !recommend.loading && recommend.hasMore && recommend.items.isNotEmpty(),
        loadingMore = recommend.loadingMore,
        triggerKey = recommend.sinceId,
    ) { model.loadMoreRecommend() }

    // Used by the my-companies row. It only launches loadMyCompanies and gives it the two dialog
    // state holders; the dialog opens when companyPicker becomes non-null.
    val openMyCompanies: () -> Unit = {
        if (!loggedIn) onLogin() else scope.launch {
            loadMyCompanies(onAddCompany, companyRepo, defaultCompanyId, companyPicker)
        }
    }

    Scaffold(
        containerColor = MinePageBg,
        bottomBar = {
            MainDock(
                current = DockTab.Mine,
                onHome = onHome,
                onLocation = onLocation,
                onPublish = onPublish,
                onMessages = onMessages,
                onMine = {
                    onTabSelected()
                    scope.launch(block = ScrollListToStart(listState))
                },
                locationLabel = locationLabel,
                messageCount = if (loggedIn) unreadCount else 0,
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = recommend.refreshing,
            onRefresh = remember(model) { RefreshRecommendAction(model) },
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = mainDockContentBottomInset(padding.calculateBottomPadding())),
        ) {
            // Each section has a fixed string key. Switching the recommendation area between
            // error, skeleton, empty and feed swaps one keyed item and leaves the header and cards
            // in place.
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                item(key = "mine_header") {
                    MineHeader(
                        loggedIn = loggedIn,
                        header = header,
                        onOpenSettings = onOpenSettings,
                        onClick = if (loggedIn) onOpenProfileEdit else onLogin,
                    )
                }
                item(key = "mine_orders") {
                    // "全部订单" opens tab 0. The five entries open tabs 1 to 5 as listed in
                    // MineOrderEntries.
                    MineCard(title = "我的订单", action = "全部订单", onAction = { if (loggedIn) onOpenOrders(0) else onLogin() }) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // While logged out every count reads 0, whatever the model still holds
                            // from a previous session.
                            MineOrderEntries.forEach { (label, tab) ->
                                MineCountEntry(
                                    label = label,
                                    count = if (loggedIn) orderCounts.forLabel(label) else 0,
                                    modifier = Modifier.weight(1f),
                                    onClick = { if (loggedIn) onOpenOrders(tab) else onLogin() },
                                )
                            }
                        }
                    }
                }
                item(key = "mine_shortcuts") {
                    MineCard(title = "常用功能") {
                        val companies = myCompanies
                        // A null list means not loaded yet, so no hint is shown. An empty list
                        // shows "去添加". Three companies show "共 3 家".
                        val companyHint = when {
                            !loggedIn || companies == null -> ""
                            companies.isEmpty() -> "去添加"
                            else -> "共 ${companies.size} 家"
                        }
                        // The company row checks login inside openMyCompanies. The
                        // customer-service and settings rows below run without a login check.
                        MineShortcutRow("我的企业", companyHint, R.drawable.ic_mine_company, openMyCompanies)
                        MineShortcutRow("我的发布", "", null) { if (loggedIn) onOpenMyPublish() else onLogin() }
                        MineShortcutRow("我的收藏", "", null) { if (loggedIn) onOpenFavorites() else onLogin() }
                        MineShortcutRow("浏览记录", "", null) { if (loggedIn) onOpenBrowseHistory() else onLogin() }
                        MineShortcutRow("我的账单", "", R.drawable.ic_order_bill) { if (loggedIn) onOpenBills() else onLogin() }
                        MineShortcutRow("联系客服", "", R.drawable.ic_mine_service) {
                            // openCustomerService is a suspend call, so it is launched in this
                            // screen's scope with the context and the link opener.
                            scope.launch { openCustomerService(context, onOpenLink) }
                        }
                        MineShortcutRow("设置", "", null, onOpenSettings)
                    }
                }
                item(key = "mine_recommend_title") {
                    // The selected type is 0 for supply or 1 for demand. The switch passes it
                    // straight to the model.
                    MineRecommendTitle(recommend.infoType, model::selectRecommendInfoType)
                }
                val recommendError = recommend.error
                // The error branch comes first and applies only with no items, so it wins even
                // while a reload is running. Once items exist, a failed refresh or page keeps the
                // feed visible.
                when {
                    recommendError != null && recommend.items.isEmpty() -> item(key = "mine_recommend_error") {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { model.reloadRecommend() }
                                .padding(vertical = 40.dp),
                            contentAlignment = Alignment.Center,
                        ) { ListErrorStatusText(recommendError) }
                    }
                    recommend.items.isEmpty() && recommend.loading -> item(key = "mine_recommend_skeleton") {
                        WaterfallFeedSkeleton()
                    }
                    recommend.items.isEmpty() -> item(key = "mine_recommend_empty") {
                        Text(
                            text = "暂无推荐",
                            fontSize = 14.sp,
                            color = MineTextHint,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    else -> item(key = "mine_recommend_feed") {
                        // The whole waterfall is one lazy item. Every click callback and the feed
                        // itself are tagged with source "mine".
                        WaterfallFeed(
                            items = recommend.items,
                            onItemClick = { id -> onCardClick(id, "mine") },
                            onCompanyClick = { id -> onMerchant(id, "mine") },
                            onPublisherClick = onPublisherClick,
                            source = "mine",
                        )
                    }
                }
                // The footer reflects paging state and only has something to show once items
                // exist.
                waterfallListFooter(
                    loadingMore = recommend.loadingMore,
                    hasMore = recommend.hasMore,
                    hasItems = recommend.items.isNotEmpty(),
                )
            }
        }
    }

    // The dialog is drawn outside the Scaffold whenever the picker list is non-null. Actions that
    // navigate away clear it first, so the dialog is gone on return. Invite keeps it open beneath
    // the invite dialog.
    companyPicker.value?.let { companies ->
        MyCompanyDialog(
            companies = companies,
            defaultCompanyId = defaultCompanyId.intValue,
            onAddCompany = {
                companyPicker.value = null
                onAddCompany()
            },
            onOpenCompany = { item ->
                companyPicker.value = null
                onOpenCompany(item.company_id)
            },
            onEditCompany = { item ->
                companyPicker.value = null
                onEditCompany(item.company_id)
            },
            onInviteCompany = { item -> inviteCompanyId = item.company_id },
            onSetDefault = { item ->
                scope.launch {
                    // Steps run in order: apply the new default, then refresh the model's company
                    // list, then notify. The notification follows the helper's return without
                    // checking its outcome.
                    applyDefaultCompany(companyRepo, item, defaultCompanyId, companyPicker)
                    model.refreshMyCompanies(true)
                    onCompanyMatchChanged()
                }
            },
            onDeleteCompany = { item ->
                scope.launch {
                    // Unlike set-default, this helper receives the model itself, and no separate
                    // refresh follows here. The same holds for unbind below.
                    deleteCompany(companyRepo, item, model, companyPicker, defaultCompanyId)
                    onCompanyMatchChanged()
                }
            },
            onUnbindCompany = { item ->
                scope.launch {
                    unbindCompany(companyRepo, item, model, companyPicker, defaultCompanyId)
                    onCompanyMatchChanged()
                }
            },
            onDismiss = { companyPicker.value = null },
        )
    }
    // Dismissing and sending both reset the id to 0, which is the only way this dialog closes.
    if (inviteCompanyId > 0) {
        CompanyInviteDialog(
            companyId = inviteCompanyId,
            onDismiss = { inviteCompanyId = 0 },
            onSent = { inviteCompanyId = 0 },
            source = "mine",
        )
    }
}

/**
 * The whole row opens profile editing when logged in and login otherwise. The settings icon sits
 * over the row's top-end corner as a separate target.
 */
@Composable
private fun MineHeader(
    loggedIn: Boolean,
    header: MineHeaderState,
    onOpenSettings: () -> Unit,
    onClick: () -> Unit,
) {
    val user = header.user
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank resolved URL turns into null, so the bundled default picture is shown when
            // there is no user or no avatar.
            AsyncImage(
                model = resolveMediaUrl(user?.avatar).ifBlank { null } ?: R.drawable.user_default,
                contentDescription = "头像",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(62.dp).clip(CircleShape).background(Color(0xFFEEF2F7)),
            )
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Priority: a login prompt when logged out, then the username, then a loading text
                // while the header resolves. As a fallback it shows "用户" plus the id, for example
                // user_id 42 gives "用户42", or bare "用户" with no user.
                val name = when {
                    !loggedIn -> "登录/注册"
                    user?.username != null -> user.username
                    header.resolving -> "加载中…"
                    else -> "用户${user?.user_id ?: ""}"
                }
                Text(
                    text = name,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MineTextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (loggedIn) "编辑资料" else "登录后查看订单、企业与收藏",
                    fontSize = 13.sp,
                    color = MineTextHint,
                )
            }
        }
        IconButton(onClick = onOpenSettings, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Settings, contentDescription = "设置", tint = MineTextPrimary)
        }
    }
}

/**
 * The padding before the clip sets the outer margin; the padding after the background insets the
 * content. The action link appears only when action is non-null, as on the orders card.
 */
@Composable
private fun MineCard(
    title: String,
    action: String? = null,
    onAction: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = MineTextPrimary, modifier = Modifier.weight(1f))
            if (action != null) {
                Text("$action ›", fontSize = 13.sp, color = MineTextHint, modifier = Modifier.clickable(onClick = onAction))
            }
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * A positive count is drawn in the accent green, and zero uses the primary text colour.
 */
@Composable
private fun MineCountEntry(label: String, count: Int, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = count.toString(),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = if (count > 0) MineGreen else MineTextPrimary,
        )
        Spacer(Modifier.height(2.dp))
        Text(text = label, fontSize = 12.sp, color = MineTextHint)
    }
}

/**
 * The icon and its spacer appear only when iconRes is set, and the hint only when it is non-blank.
 */
@Composable
private fun MineShortcutRow(title: String, hint: String, iconRes: Int?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
        }
        Text(title, fontSize = 15.sp, color = MineTextPrimary, modifier = Modifier.weight(1f))
        if (hint.isNotBlank()) Text(hint, fontSize = 13.sp, color = MineTextHint)
        Text(" ›", fontSize = 16.sp, color = MineTextHint)
    }
}

/**
 * There are two fixed options, 0 and 1, and the one equal to infoType is highlighted. Tapping the
 * already-selected option still calls onSelect.
 */
@Composable
private fun MineRecommendTitle(infoType: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("为你推荐", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = MineTextPrimary, modifier = Modifier.weight(1f))
        listOf(0 to "供应", 1 to "求购").forEach { (type, label) ->
            val selected = infoType == type
            Text(
                text = label,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = if (selected) MineGreen else MineTextHint,
                modifier = Modifier.clickable { onSelect(type) },
            )
        }
    }
}
