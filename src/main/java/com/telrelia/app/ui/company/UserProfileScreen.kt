/*
 * Renders one user's profile page from UserViewModel state. Until a profile exists it shows a
 * spinner or an error message. Once loaded, it shows a scrolling page with a hero header, three
 * filter tabs and a waterfall feed of that user's items. Paging is wired through
 * collectLoadMoreAtEnd, which shares the LazyListState with the list and is handed model.loadMore.
 * Collecting and phone contact both check the stored token first and call onLoginRequired when it
 * is blank. The share payload, the contact phone and the share sheet flag live in remembered local
 * state. The phone dialog and share sheet are drawn over the Scaffold inside an outer Box.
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
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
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
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.UserProfileData
import com.telrelia.app.data.repository.SettingRepository
import com.telrelia.app.media.companyDefaultCoverUri
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.media.resolveUserAvatarUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.CompanyBottomDock
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ShareBottomSheet
import com.telrelia.app.ui.components.ShareSheetPayload
import com.telrelia.app.ui.components.WaterfallFeed
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.util.MiniProgramShare
import kotlinx.coroutines.launch

/**
 * Page colours: PageBg fills the Scaffold and the back-only top bar. ThemeGreen marks the selected
 * tab and the tap-to-contact link.
 */
private val PageBg = Color(0xFFF5F6F8)
private val ThemeGreen = Color(0xFF42B983)
/**
 * Base hero height. UserDetailHeaderSection adds the status bar inset and 48dp to it, then
 * subtracts UserDetailBodyCardOverlap.
 */
private val UserDetailHeroHeight = 140.dp

/**
 * Extra gap below the status bar before the avatar row. The row's top padding is statusTop + 40dp
 * + 16dp.
 */
private val UserDetailHeroContentTopInset = 40.dp

/**
 * Subtracted from the hero height, so the hero ends 16dp shorter than base plus inset plus 48dp.
 */
private val UserDetailBodyCardOverlap = 16.dp

private val UserDetailSectionGradientHeight = 8.dp

/**
 * 用户主页。
 *
 * @param userId 用户 ID
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    userId: Int,
    onBack: () -> Unit,
    onItemClick: (Int) -> Unit,
    onOpenCompany: (Int) -> Unit = {},
    onOpenUser: (Int) -> Unit = {},
    onOpenCustomerService: (String) -> Unit = {},
    onLoginRequired: () -> Unit = {},
    onShare: () -> Unit = {},
    model: UserViewModel = viewModel(factory = UserViewModelFactory(userId)),
) {
    // Every branch below reads this state, so each emission from model.state recomposes the
    // screen.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // The token starts as an empty string until tokenFlow emits. Taps on collect or contact before
    // that first emission go to onLoginRequired as if logged out.
    val token by TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    val scope = rememberCoroutineScope()
    // A non-null phone shows the dial confirmation dialog. Every button and the dismiss request
    // set it back to null, which closes the dialog.
    val phoneState = remember { mutableStateOf<String?>(null) }
    var phone by phoneState

    // The same state is given to the LazyColumn and to collectLoadMoreAtEnd, so paging follows the
    // scroll position the user sees.
    val listState = rememberLazyListState()
    // Set by the dock's share button. The sheet is composed only while this flag is true and
    // shareData is also non-null.
    var showShare by remember { mutableStateOf(false) }
    /** share_company_img 非空时作为分享封面 */
    var shareCompanyFallback by remember {
        // Starts empty, so the description falls back to the default company cover until the
        // setting arrives.
        mutableStateOf("")
    }
    // Rebuilt only when the profile or the loaded setting changes. It is null while there is no
    // profile, which keeps the dock share button and the sheet inert. Example: a username of "  "
    // trims to blank, so both title and instantShareTitle become 用户主页.
    val shareData =
        remember(state.profile, shareCompanyFallback) {
            state.profile?.let { p ->
                ShareSheetPayload(
                    contentType = "user",
                    contentId = p.user_id,
                    miniProgramPage = "pages/user/profile",
                    miniProgramScene = MiniProgramShare.userScene(p.user_id),
                    avatarUrl = resolveUserAvatarUrl(context, p.avatar),
                    title =
                        p.username.trim().ifBlank { "用户主页" },
                    coverImageUrl =
                        shareCompanyFallback.trim().ifBlank {
                            // Taken when the setting is blank or not yet loaded. The cover then
                            // carries the default company cover URI as a string.
                            companyDefaultCoverUri(context).toString()
                        },
                    trackSource = "user_profile",
                    posterUserLine = p.username.trim().ifBlank { "用户主页" },
                )
            }
        }

    // Keyed on Unit, so the setting is read once each time the screen enters composition.
    // Assigning the result re-keys shareData above.
    LaunchedEffect(Unit) {
        shareCompanyFallback = SettingRepository().getValue("share_company_img")
    }
    // Connects end-of-list paging to the model. enabled is recomputed from the current items on
    // every recomposition.
    listState.collectLoadMoreAtEnd(
        enabled = state.items.isNotEmpty(),
        onLoadMore = { model.loadMore() },
    )

    // Handler for the header's 手机号 row. With a blank token it asks for login. Otherwise it runs
    // requestCallPhone in the screen's coroutine scope, and the number it stores in phone
    // opens the dial dialog.
    val openContact: () -> Unit = {
        if (token.isBlank()) {
            onLoginRequired()
        } else {
            scope.launch {
                requestCallPhone(model, phoneState)
            }
        }
    }

    // This outer Box lets the phone dialog and share sheet draw above the Scaffold instead of
    // inside its content slot.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                if (state.profile == null) {
                    // This back-only bar shows only while there is no profile (loading or error).
                    // Once a profile is present it is removed, and the transparent
                    // UserDetailTopBar overlay takes its place.
                    TopAppBar(
                        title = {},
                        navigationIcon = {
                            IconButton(onClick = onBack) {
                                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = Color(0xFF111318))
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = PageBg),
                    )
                }
            },
            bottomBar = {
                if (state.profile != null) {
                    // The dock appears only with a profile. Collect requires a token and reports
                    // the model's message through AppToast. Share opens the sheet only when
                    // shareData exists. Customer service launches openCustomerService with the
                    // context and onOpenCustomerService.
                    CompanyBottomDock(
                        isFavorite = state.favorited,
                        onFavorite = {
                            if (token.isBlank()) {
                                onLoginRequired()
                            } else {
                                model.toggleFavorite { msg -> AppToast.show(msg) }
                            }
                        },
                        onShare = {
                            if (shareData != null) showShare = true
                        },
                        onCustomerService = { scope.launch { openCustomerService(context, onOpenCustomerService) } },
                        favoriteDisabled = state.favoriteLoading,
                    )
                }
            },
            containerColor = PageBg,
        ) { innerPadding ->
            when {
                // Full-page spinner only while no profile exists, so a reload after the profile
                // has arrived keeps the page on screen.
                state.loading && state.profile == null ->
                    Box(modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                // An error replaces the page only when there is no profile. If a profile is
                // already loaded, the error is not shown in this branch.
                state.error != null && state.profile == null ->
                    Box(modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding), contentAlignment = Alignment.Center) {
                        Text(state.error ?: "加载失败", textAlign = TextAlign.Center, color = Color.Gray)
                    }
                else ->
                    state.profile?.let { data ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = innerPadding.calculateBottomPadding()),
                        ) {
                            // Only the bottom inner padding is applied. The list therefore starts
                            // under the status bar, and the hero image fills that area behind the
                            // overlay top bar.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize().background(Color.White),
                                state = listState,
                                contentPadding = PaddingValues(bottom = 8.dp),
                            ) {
                                // The header is the first list item, so it scrolls away together
                                // with the feed.
                                item {
                                    UserDetailHeaderSection(data = data, onContact = openContact)
                                }
                                item {
                                    // Tabs, feed and footer share one list item. The whole
                                    // WaterfallFeed is laid out as a single block below the header
                                    // rather than as separate lazy items.
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(Color.White),
                                    ) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 16.dp)
                                                .padding(bottom = 8.dp),
                                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            // Each tab compares its value with activeTab to set
                                            // its highlight, and on tap asks the model to switch
                                            // to that tab.
                                            UserTab("全部", state.activeTab == UserInfoTab.All) { model.selectTab(UserInfoTab.All) }
                                            UserTab("供应", state.activeTab == UserInfoTab.Supply) { model.selectTab(UserInfoTab.Supply) }
                                            UserTab("求购", state.activeTab == UserInfoTab.Purchase) { model.selectTab(UserInfoTab.Purchase) }
                                        }
                                        when {
                                            // The spinner shows only while loading with no items,
                                            // so items already on screen stay visible during a
                                            // reload. The empty text shows when loading has
                                            // finished with nothing returned.
                                            state.loading && state.items.isEmpty() ->
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(32.dp),
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    CircularProgressIndicator()
                                                }
                                            state.items.isEmpty() ->
                                                ListEmptyStatusText(
                                                    "暂无信息",
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(32.dp),
                                                )
                                            else ->
                                                WaterfallFeed(
                                                    items = state.items,
                                                    onItemClick = onItemClick,
                                                    onCompanyClick = onOpenCompany,
                                                    onPublisherClick = onOpenUser,
                                                    source = "user_profile",
                                                )
                                        }
                                        when {
                                            // Footer: loadingMore takes priority. The end marker
                                            // appears only when hasMore is false and at least one
                                            // item exists, so an empty list shows only 暂无信息.
                                            state.loadingMore ->
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(16.dp),
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    CircularProgressIndicator()
                                                }
                                            !state.hasMore && state.items.isNotEmpty() ->
                                                Text(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(16.dp),
                                                    text = "-已经到底啦-",
                                                    color = Color(0xFF999999),
                                                    fontSize = 13.sp,
                                                    textAlign = TextAlign.Center,
                                                )
                                        }
                                    }
                                }
                            }
                            // Drawn after the LazyColumn in the same Box, so it stays above the
                            // hero and does not scroll. Its share icon calls onShare rather than
                            // opening the share sheet.
                            UserDetailTopBar(onBack, onShare)
                        }
                    }
            }
        }
        // Confirming clears phone first, then starts ACTION_DIAL with a tel: URI. That opens the
        // dialer with the number filled in instead of placing the call.
        phone?.let { num ->
            AlertDialog(
                onDismissRequest = { phone = null },
                confirmButton = {
                    TextButton(onClick = {
                        phone = null
                        try {
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
                        } catch (e: ActivityNotFoundException) {
                            // No app can handle the dial intent on this device.
                        }
                    }) { Text("联系") }
                },
                dismissButton = { TextButton(onClick = { phone = null }) { Text("取消") } },
                title = { Text("联系电话") },
                text = { Text(num) },
            )
        }
        // visible is always true because presence is controlled by this condition. activity
        // becomes null when the context is not a ComponentActivity.
        if (showShare && shareData != null) {
            ShareBottomSheet(
                visible = true,
                payload = shareData,
                onDismiss = { showShare = false },
                activity = context as? ComponentActivity,
            )
        }
    }
}

/**
 * Builds the hero header: a background image under a gradient, the avatar and name near the top,
 * and a translucent contact card pinned to the bottom edge. Its height includes the status bar
 * inset, so the image also fills the area behind the transparent top bar.
 */
@Composable
private fun UserDetailHeaderSection(
    data: UserProfileData,
    onContact: () -> Unit,
) {
    // Read from window insets so the hero grows with the device's status bar height.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Example: with a 24dp status bar the hero is 140 + 24 + 48 - 16 = 196dp. With a 0dp inset it
    // is 172dp.
    val heroTotalHeight = UserDetailHeroHeight + statusTop + 48.dp - UserDetailBodyCardOverlap
    // 真实姓名为空时显示用户名
    val contactSummary = data.realname.orEmpty().ifBlank { data.username }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // hero 区：背景图、头像用户名与联系人卡片
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(heroTotalHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // 背景层：图片撑满整个 hero（含状态栏区域），渐变撑满整个区域
            Image(
                painter = painterResource(R.drawable.user_profile_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
            // The gradient starts transparent at the top and darkens toward the middle, where the
            // white name text sits. It turns 95% white at 78% of the height and solid white at the
            // bottom, so the hero blends into the white list below.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.28f to Color.Black.copy(0.08f),
                            0.52f to Color.Black.copy(0.32f),
                            0.78f to Color.White.copy(0.95f),
                            1f to Color.White,
                        ),
                    ),
            )

            // 头像和用户名
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 16.dp)
                    .padding(top = statusTop + UserDetailHeroContentTopInset + 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // When resolveMediaUrl returns blank, the model becomes the local default drawable
                // id instead of a URL string. Remembering on avatar avoids resolving it again on
                // each recomposition.
                AsyncImage(
                    model = remember(data.avatar) {
                        val normalized = resolveMediaUrl(data.avatar ?: "")
                        normalized.ifBlank { R.drawable.user_default }
                    },
                    contentDescription = "用户头像",
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE8E8E8)),
                    placeholder = painterResource(R.drawable.user_default),
                    error = painterResource(R.drawable.user_default),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
                // Falls back to 未知用户 for a blank username. The text is drawn white over the
                // darkened band of the gradient.
                Text(
                    text = data.username.ifBlank { "未知用户" },
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // 联系人信息区：白色卡片
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .background(
                        Color.White.copy(alpha = 0.92f),
                        RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // SpaceBetween puts the contact name on the left and the tap-to-contact link on
                // the right edge of the card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = "联系人",
                            color = Color(0xFF666666),
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = contactSummary,
                            color = Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Only this row is clickable. It calls onContact, which checks the token
                    // before the phone dialog flow starts.
                    Row(
                        modifier = Modifier.clickable(onClick = onContact),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = "手机号",
                            color = Color(0xFF666666),
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "点击联系",
                            color = ThemeGreen,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 透明悬浮顶栏，叠加在 hero 之上：返回与分享。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UserDetailTopBar(onBack: () -> Unit, onShare: () -> Unit) {
    // statusBarsPadding keeps the icons below the status bar while the hero behind extends to the
    // top. Both container colours are transparent, so the bar shows no background even when the
    // list is scrolled.
    TopAppBar(
        title = {},
        modifier = Modifier.statusBarsPadding(),
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    tint = Color.White,
                )
            }
        },
        actions = {
            IconButton(onClick = onShare) {
                Icon(
                    imageVector = Icons.Outlined.IosShare,
                    contentDescription = "分享",
                    tint = Color.White,
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = Color.Transparent,
        ),
    )
}

/**
 * Draws a tab label with an underline. The 24×2dp green bar, with 4dp top padding, is composed
 * only for the selected tab, so unselected tabs are 6dp shorter. The row aligns tabs to the top,
 * so their labels still line up.
 */
@Composable
private fun UserTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = if (selected) ThemeGreen else Color(0xFF666666),
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        if (selected) {
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .size(width = 24.dp, height = 2.dp)
                    .background(ThemeGreen, RoundedCornerShape(1.dp)),
            )
        }
    }
}

