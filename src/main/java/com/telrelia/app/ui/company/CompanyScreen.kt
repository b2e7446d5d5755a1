/*
 * Renders a company's detail page in one of three states: a spinner while the first load runs, an
 * error panel, or a scrolling list with a hero header, a profile panel, a tab row and a waterfall
 * feed of the company's items. All data comes from the `CompanyViewModel` state flow. User actions
 * go back to the view model (tab choice, paging, favorite, phone lookup, detail reload) or out
 * through the navigation lambdas the caller supplies. Remembered local flags drive the overlays
 * drawn above the scaffold: dial confirmation, share sheet, invite dialog and fullscreen image
 * preview. Phone contact needs a non-blank token, and with `autoContact` the company phone lookup
 * runs once after the company has loaded.
 */
package com.telrelia.app.ui.company

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanyData
import com.telrelia.app.data.api.CompanyMemberItem
import com.telrelia.app.data.repository.SettingRepository
import com.telrelia.app.media.companyDefaultCoverUri
import com.telrelia.app.media.pickShareCoverImageUrl
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.CompanyBottomDock
import com.telrelia.app.ui.components.ImageFullscreenPreview
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ShareBottomSheet
import com.telrelia.app.ui.components.ShareSheetPayload
import com.telrelia.app.ui.components.WaterfallFeed
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.detail.CallPhoneOutcome
import com.telrelia.app.util.MiniProgramShare
import kotlinx.coroutines.launch

/**
 * Background shared by the scaffold, the list, the fallback top bar and the error panel. It is
 * also the end color of the section gradient, so the header blends into the list.
 */
private val PageBg = Color(0xFFF5F6F8)

/**
 * Fill color of the error panel's button.
 */
private val ThemeGreen = Color(0xFF42B983)

/** 详情顶图 `company_bg` 的高度（不含状态栏） */
private val CompanyDetailHeroHeight = 232.dp

/** 顶图内公司信息区距状态栏下沿的留白 */
private val CompanyDetailHeroContentTopInset = 72.dp

/** 正文卡片上移叠压顶图的距离 */
private val CompanyDetailBodyCardOverlap = 16.dp

/** 正文卡片与列表之间渐变过渡的高度 */
private val CompanyDetailSectionGradientHeight = 8.dp

/**
 * Entry composable for one company. The default view model is built by
 * `CompanyViewModelFactory(companyId)`, and callers may inject their own. `onOpenUser` stays
 * nullable and is passed to `WaterfallFeed` unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyScreen(
    companyId: Int,
    onBack: () -> Unit,
    onItemClick: (itemId: Int) -> Unit,
    onOpenAuthor: (itemId: Int) -> Unit = {},
    onOpenUser: ((userId: Int) -> Unit)? = null,
    onOpenWeb: (url: String) -> Unit = {},
    onOpenCustomerService: (url: String) -> Unit = {},
    onNeedLogin: () -> Unit = {},
    onOpenPublish: () -> Unit = {},
    autoContact: Boolean = false,
    vm: CompanyViewModel = viewModel(factory = CompanyViewModelFactory(companyId)),
) {
    // Every branch below reads this snapshot, so the screen recomposes on each emission of the
    // view model state.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value is blank, so until the token flow emits, the user counts as logged out.
    // Contact and favorite actions then route to `onNeedLogin`.
    val token by TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    // Shared by the `LazyColumn` and the load-more collector, so paging follows the real scroll
    // position.
    val listState = rememberLazyListState()

    // A non-null value is the number awaiting confirmation and shows `DialConfirmDialog`. Setting
    // it to null hides the dialog.
    var dialPhone by remember { mutableStateOf<String?>(null) }
    var showInvite by remember { mutableStateOf(false) }
    // A non-null list opens the fullscreen preview at `previewIndex`. The header's `onPreview`
    // sets both values together.
    var previewImages by remember { mutableStateOf<List<String>?>(null) }
    var previewIndex by remember { mutableStateOf(0) }
    var showShareSheet by remember { mutableStateOf(false) }
    // Optional share image from the settings store. It stays empty until the `LaunchedEffect`
    // below has fetched it.
    var shareCompanyFallback by remember { mutableStateOf("") }
    // Keyed on `companyId` and `autoContact`, so opening another company or changing the flag
    // resets it. Auto-contact therefore runs at most once for each pair of values.
    var autoContactHandled by remember(companyId, autoContact) { mutableStateOf(false) }

    // Keyed on `Unit`, so the setting is fetched once each time the screen enters composition.
    LaunchedEffect(Unit) {
        shareCompanyFallback = SettingRepository().getValue("share_company_img")
    }

    val shareFair = state.company
    // Rebuilt only when the company or the fallback image changes. It stays null until the company
    // loads, which is why the share action checks it before opening the sheet.
    val sharePayload =
        remember(shareFair, shareCompanyFallback) {
            shareFair?.let { f ->
                val title = f.company_name.trim().ifBlank { "企业主页" }
                // `pickShareCoverImageUrl` chooses among the cover, the image list and the
                // settings fallback. If it returns null, the local default company cover URI is
                // used, so the payload always has a cover string.
                val cover =
                    pickShareCoverImageUrl(f.cover_url, f.image_urls, shareCompanyFallback)
                        ?: companyDefaultCoverUri(context).toString()
                ShareSheetPayload(
                    title = title,
                    coverImageUrl = cover,
                    description = f.desc?.trim()?.takeIf { it.isNotBlank() },
                    miniProgramPage = "pages/company/company",
                    miniProgramScene = MiniProgramShare.companyScene(f.company_id),
                    posterUserLine = title,
                    posterLocation = f.address?.trim()?.takeIf { it.isNotBlank() },
                    avatarUrl = resolveCompanyCoverUrl(context, f.cover_url),
                    contentType = "company",
                    contentId = f.company_id,
                    trackSource = "company",
                )
            }
        }

    // Asks the view model for the next page when the list scrolls to its end. It is told whether
    // the feed has any items.
    listState.collectLoadMoreAtEnd(state.items.isNotEmpty()) { vm.loadMore() }

    // Contact action for the company itself. A blank token goes to login. Otherwise the suspend
    // phone lookup runs in the composition scope and is cancelled if the screen leaves
    // composition. Only the `Ready` outcome is tracked; the others just show a toast.
    val openContactDialog: () -> Unit = {
        if (token.isBlank()) {
            onNeedLogin()
        } else {
            scope.launch {
                when (val out = vm.requestCallPhone()) {
                    is CallPhoneOutcome.Ready -> {
                        BehaviorTracker.track(
                            "contact_click",
                            mapOf("source" to "company", "company_id" to companyId, "result" to "ready"),
                        )
                        dialPhone = out.phone
                    }
                    CallPhoneOutcome.NoPhone -> AppToast.show("暂无联系人手机号")
                    CallPhoneOutcome.Failed -> AppToast.show("获取手机号失败")
                    CallPhoneOutcome.InvalidUser -> AppToast.show("暂无联系人")
                }
            }
        }
    }

    // Same flow as `openContactDialog`, but for one member. It looks up that member's phone and
    // adds `user_id` to the tracking event.
    val openMemberContact: (Int) -> Unit = { userId ->
        if (token.isBlank()) {
            onNeedLogin()
        } else {
            scope.launch {
                when (val out = vm.requestCallPhoneFor(userId)) {
                    is CallPhoneOutcome.Ready -> {
                        BehaviorTracker.track(
                            "contact_click",
                            mapOf("source" to "company", "company_id" to companyId, "user_id" to userId, "result" to "ready"),
                        )
                        dialPhone = out.phone
                    }
                    CallPhoneOutcome.NoPhone -> AppToast.show("暂无联系人手机号")
                    CallPhoneOutcome.Failed -> AppToast.show("获取手机号失败")
                    CallPhoneOutcome.InvalidUser -> AppToast.show("暂无联系人")
                }
            }
        }
    }

    // Re-runs when the flag, the loaded company id or the token changes. The guard returns early
    // until the company exists and once `autoContactHandled` is set. Unlike the manual paths,
    // every outcome here is tracked and tagged `via=auto`.
    LaunchedEffect(autoContact, state.company?.company_id, token) {
        if (!autoContact || autoContactHandled || state.company == null) return@LaunchedEffect
        // Set before the login check, so a logged-out user is sent to login only once and not
        // again when the token later changes.
        autoContactHandled = true
        if (token.isBlank()) {
            onNeedLogin()
            return@LaunchedEffect
        }
        when (val out = vm.requestCallPhone()) {
            is CallPhoneOutcome.Ready -> {
                BehaviorTracker.track(
                    "contact_click",
                    mapOf("source" to "company", "company_id" to companyId, "result" to "ready", "via" to "auto"),
                )
                dialPhone = out.phone
            }
            CallPhoneOutcome.NoPhone -> {
                BehaviorTracker.track(
                    "contact_click",
                    mapOf("source" to "company", "company_id" to companyId, "result" to "no_phone", "via" to "auto"),
                )
                AppToast.show("暂无联系人手机号")
            }
            CallPhoneOutcome.Failed -> {
                BehaviorTracker.track(
                    "contact_click",
                    mapOf("source" to "company", "company_id" to companyId, "result" to "failed", "via" to "auto"),
                )
                AppToast.show("获取手机号失败")
            }
            CallPhoneOutcome.InvalidUser -> {
                BehaviorTracker.track(
                    "contact_click",
                    mapOf("source" to "company", "company_id" to companyId, "result" to "invalid_user", "via" to "auto"),
                )
                AppToast.show("暂无联系人")
            }
        }
    }

    // 接口未给出邀请权限时，当前用户是企业成员即可邀请
    val showInviteBtn =
        state.company?.let {
            val fromApi = state.canInvite
            // A non-null API value wins, even if it is false. For example, with `canInvite` null,
            // `myUserId` 7 and a member whose `user_id` is 7, the button shows. With `myUserId` 0
            // it does not. With no company loaded the result is false.
            if (fromApi != null) fromApi
            else state.myUserId > 0 && (state.members.any { it.user_id == state.myUserId })
        } ?: false

    val companyFavorited = state.favorited
    val companyFavoriteLoading = state.favoriteLoading

    // The outer `Box` lets the dialogs, sheet and preview declared after the `Scaffold` draw above
    // it.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                if (state.company == null) {
                    // This plain bar appears only while no company is loaded. Once content shows,
                    // the transparent `CompanyDetailTopBar` is laid over the hero instead.
                    TopAppBar(
                        title = {},
                        navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsCompanyScreen.backIconLambda) },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = PageBg),
                    )
                }
            },
            bottomBar = {
                if (state.company != null) {
                    CompanyBottomDock(
                        isFavorite = companyFavorited,
                        onFavorite = {
                            if (token.isBlank()) {
                                onNeedLogin()
                            } else {
                                // `favor` records the negation of the current favorited flag,
                                // meaning the state the toggle asks for. It is tracked before
                                // `toggleFavorite` is called, and the toggle reports its messages
                                // through toasts.
                                BehaviorTracker.track(
                                    "favorite_click",
                                    mapOf("source" to "company", "content_type" to "company", "company_id" to companyId, "favor" to !state.favorited),
                                )
                                vm.toggleFavorite { msg -> AppToast.show(msg) }
                            }
                        },
                        onShare = {
                            if (sharePayload != null) {
                                // Share taps do nothing until `sharePayload` exists.
                                showShareSheet = true
                            }
                        },
                        onCustomerService = {
                            BehaviorTracker.track("customer_service_click", mapOf("source" to "company", "company_id" to companyId))
                            scope.launch { openCustomerService(context, onOpenCustomerService) }
                        },
                        favoriteDisabled = companyFavoriteLoading,
                        onInvite = if (showInviteBtn) {
                            { showInvite = true }
                        } else {
                            // Passing null when `showInviteBtn` is false gives the dock no invite
                            // handler.
                            null
                        },
                    )
                }
            },
            containerColor = PageBg,
        ) { padding ->
            if (state.loading && state.company == null) {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (state.error != null && state.company == null) {
                // A null error becomes an empty string, and the panel replaces blank text with its
                // default message.
                CompanyDetailErrorPanel(
                    message = state.error ?: "",
                    onRetry = onBack,
                    modifier = Modifier.fillMaxSize().padding(padding),
                )
            } else if (state.company != null) {
                val company = state.company!!
                // Only bottom padding is applied. Leaving out the top padding lets the hero extend
                // under the status bar, with the top bar overlaid on it.
                Box(Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().background(PageBg),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 8.dp),
                    ) {
                        item {
                            // The whole header, including the profile panel and the member list,
                            // is the first list item, so it scrolls away with the feed.
                            CompanyDetailHeaderSection(
                                data = company,
                                onContact = openContactDialog,
                                onPreview = { urls, idx ->
                                    previewImages = urls
                                    previewIndex = idx
                                },
                                onOpenLink = onOpenWeb,
                                members = state.members,
                                onMemberContact = openMemberContact,
                            )
                        }
                        item {
                            Column(Modifier.fillMaxWidth().background(PageBg)) {
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                                ) {
                                    // Each tab's selected state comes from `state.activeTab`.
                                    // Selecting one only calls `vm.selectTab`, which does the
                                    // reloading.
                                    CompanyTab("全部", state.activeTab == CompanyInfoTab.All, { vm.selectTab(CompanyInfoTab.All) })
                                    CompanyTab("供应", state.activeTab == CompanyInfoTab.Supply, { vm.selectTab(CompanyInfoTab.Supply) })
                                    CompanyTab("求购", state.activeTab == CompanyInfoTab.Purchase, { vm.selectTab(CompanyInfoTab.Purchase) })
                                }
                                // Loading with no items shows a spinner, while an empty list that
                                // is not loading shows the empty text. Both sit in the same item
                                // as the tabs, so the tabs stay visible.
                                if (state.loading && state.items.isEmpty()) {
                                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                                } else if (state.items.isEmpty()) {
                                    Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                                        ListEmptyStatusText("暂无内容", Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                                    }
                                } else {
                                    // The whole feed is a single `LazyColumn` item placed below
                                    // the tabs.
                                    WaterfallFeed(
                                        state.items,
                                        onItemClick,
                                        onOpenAuthor,
                                        onOpenUser,
                                        source = "company",
                                    )
                                }
                                // The load-more spinner takes precedence. The end-of-list text
                                // shows only when there are no more pages and at least one item.
                                if (state.loadingMore) {
                                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                                } else if (!state.hasMore && state.items.isNotEmpty()) {
                                    Text("-已经到底啦-", Modifier.fillMaxWidth().padding(16.dp), fontSize = 13.sp, color = Color(0xFF999999), textAlign = TextAlign.Center)
                                }
                            }
                        }
                    }
                    // Declared after the `LazyColumn` in the same `Box`, so it draws on top of the
                    // scrolling hero. Its publish button calls the caller's `onOpenPublish`.
                    CompanyDetailTopBar(
                        onBack = onBack,
                        onOpenPublish = onOpenPublish,
                    )
                }
            }
        }

        // Confirm clears `dialPhone` before starting the activity. `ACTION_DIAL` opens the dialer
        // with the number filled in but does not place the call.
        dialPhone?.let { phone ->
            DialConfirmDialog(
                title = "拨打电话",
                text = phone,
                onDismiss = { dialPhone = null },
                onConfirm = {
                    dialPhone = null
                    try {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                    } catch (e: ActivityNotFoundException) {
                        // No app can handle the dial intent on this device.
                    }
                },
            )
        }

        if (showShareSheet && sharePayload != null) {
            // The cast yields null when the context is not a `ComponentActivity`, and the sheet
            // receives that null.
            ShareBottomSheet(
                visible = true,
                payload = sharePayload,
                onDismiss = { showShareSheet = false },
                activity = context as? ComponentActivity,
            )
        }

        if (showInvite) {
            // On success the dialog closes and `vm.loadDetail` refreshes the company data.
            CompanyInviteDialog(
                companyId = companyId,
                onDismiss = { showInvite = false },
                onSent = {
                    showInvite = false
                    vm.loadDetail()
                },
                source = "company",
            )
        }

        // Dismissing the preview clears the list. `previewIndex` keeps its last value until the
        // next preview sets it again.
        previewImages?.let { list ->
            ImageFullscreenPreview(
                urls = list,
                initialIndex = previewIndex,
                onClose = { previewImages = null },
                context = context,
            )
        }
    }
}

/**
 * Draws the hero image with a darkening gradient that ends in white, then the profile panel and a
 * gradient strip into the page background. `offset` moves drawing without changing layout size.
 * The panel is pulled up 16dp over the hero's white bottom, and the strip is shifted by the same
 * amount so it stays attached to the panel's bottom edge.
 */
@Composable
private fun CompanyDetailHeaderSection(
    data: CompanyData,
    onContact: () -> Unit,
    onPreview: (List<String>, Int) -> Unit,
    onOpenLink: (String) -> Unit,
    members: List<CompanyMemberItem> = emptyList(),
    onMemberContact: (Int) -> Unit = {},
) {
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The status bar inset is added so the image also fills the area under the status bar. For
    // example, a 24dp status bar gives 232 + 24 = 256dp.
    val heroHeight = CompanyDetailHeroHeight + statusTop
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(heroHeight),
        ) {
            Image(
                painter = painterResource(R.drawable.company_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
            // Gradient stops run from clear at the top to white at the bottom, so the overlapping
            // white panel appears to continue the image.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.38f to Color.Black.copy(alpha = 0.08f),
                            0.72f to Color.Black.copy(alpha = 0.32f),
                            1f to Color.White,
                        ),
                    ),
            )
            // The profile content starts at the status bar height plus 72dp, keeping it below the
            // overlaid top bar.
            CompanyProfileHero(
                data = data,
                showBranding = false,
                onBrandingClick = {},
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = statusTop + CompanyDetailHeroContentTopInset),
                compactRatingStars = false,
            )
        }
        // The `offset` here makes the panel overlap the hero by `CompanyDetailBodyCardOverlap`.
        CompanyProfilePanel(
            data,
            false,
            {},
            onContact,
            onPreview,
            onOpenLink,
            Modifier.offset(y = -CompanyDetailBodyCardOverlap),
            false,
            transparentDockChrome = true,
            members = members,
            onMemberTap = onMemberContact,
        )
        // The strip uses the same offset as the panel so no gap opens between them. It fades from
        // white to `PageBg`.
        Box(
            Modifier
                .fillMaxWidth()
                .offset(y = -CompanyDetailBodyCardOverlap)
                .height(CompanyDetailSectionGradientHeight)
                .background(
                    Brush.verticalGradient(
                        0f to Color.White,
                        1f to PageBg,
                    ),
                ),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompanyDetailTopBar(
    onBack: () -> Unit,
    onOpenPublish: () -> Unit,
) {
    // `statusBarsPadding` is needed because the screen content is not padded at the top. Both
    // container colors are transparent, so the hero shows through while scrolling.
    TopAppBar(
        title = {},
        modifier =
            Modifier
                .statusBarsPadding(),
        navigationIcon = {
            IconButton(onClick = onBack, content = ComposableSingletonsCompanyScreen.backIconWhiteLambda)
        },
        actions = {
            IconButton(onClick = onOpenPublish, content = ComposableSingletonsCompanyScreen.publishIconLambda)
        },
        colors =
            TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = Color.Transparent,
            ),
    )
}

@Composable
private fun CompanyDetailErrorPanel(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The padding lays out the message 60dp from the top of the panel, followed by the button.
    Column(
        modifier =
            modifier
                .background(PageBg)
                .padding(start = 16.dp, end = 16.dp, top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank message falls back to the default text.
        Text(
            text = message.ifBlank { "企业未启用或在审核中" },
            color = Color(0xFF888888),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(13.dp))
        // The pill shape comes from a corner radius far larger than the 41dp height. Clicking
        // calls `onRetry`.
        Button(
            onClick = onRetry,
            modifier = Modifier.width(160.dp).height(41.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ThemeGreen),
            content = ComposableSingletonsCompanyScreen.backButtonLabelLambda,
        )
    }
}

@Composable
private fun DialConfirmDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Both a dismiss request (outside tap or back) and the dismiss button call `onDismiss`. Only
    // the confirm button calls `onConfirm`.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm, content = ComposableSingletonsCompanyScreen.callButtonLabelLambda) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCompanyScreen.cancelButtonLabelLambda) },
    )
}

@Composable
private fun CompanyTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The whole column is clickable, so the label and the indicator share one touch target.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A selected tab uses the theme's primary color and bold weight. Unselected tabs use a
        // fixed grey and normal weight.
        Text(
            text = label,
            color = if (selected) MaterialTheme.colorScheme.primary else Color(0xFF666666),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        if (selected) {
            // 选中标签下方的指示条
            Box(
                Modifier
                    .padding(top = 4.dp)
                    .size(24.dp, 2.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(1.dp)),
            )
        }
    }
}
