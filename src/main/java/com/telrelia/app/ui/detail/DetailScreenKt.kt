/*
 * Renders the detail page for one info item. It collects DetailViewModel state together with the
 * token, account and remote-config flows, works out the viewer's user id and whether the post is
 * their own, and lays out a Scaffold with a top bar, an optional bottom action bar and a lazy list
 * of sections. Remembered local flags drive three overlays drawn above the Scaffold: the dial
 * confirmation dialog, the share bottom sheet and the fullscreen media preview. Actions that need
 * a session check the token first and call onTradeOrder when it is blank. The share payload is
 * rebuilt when the detail changes or when the fallback cover, resolved in a LaunchedEffect,
 * changes.
 */
package com.telrelia.app.ui.detail

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.local.AppConfigStore
import com.telrelia.app.data.repository.SettingRepository
import com.telrelia.app.media.buildDetailMediaPreviewItems
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.pickInfoShareCoverImageUrl
import com.telrelia.app.ui.components.MediaFullscreenPreview
import com.telrelia.app.ui.components.ShareBottomSheet
import com.telrelia.app.ui.components.ShareSheetPayload
import com.telrelia.app.ui.search.SearchCategory
import com.telrelia.app.util.MiniProgramShare
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Container colour given to the Scaffold, so it shows behind the list sections and in the list's
 * 32 dp bottom padding.
 */
private val PageBg = Color(0xFFF5F6F8)

/**
 * By default the model is built by DetailViewModelFactory keyed on infoId, and callers may pass
 * their own. Every callback defaults to a no-op except onCompanyClick, which is nullable and
 * passed unchanged to DetailOverviewSection.
 */
@Composable
fun DetailScreen(
    infoId: Int,
    onBack: () -> Unit,
    onPlayVideo: (videoUrl: String) -> Unit,
    onMediaClick: (images: String, startIndex: Int) -> Unit = { _, _ -> },
    onOpenWant: () -> Unit = {},
    onAuthorClick: (authorId: Int) -> Unit = {},
    onCompanyClick: ((companyId: Int) -> Unit)? = null,
    onUserClick: (userId: Int) -> Unit = {},
    onTradeOrder: () -> Unit = {},
    onVideoProgress: (positionMs: Long) -> Unit = {},
    onTabSelect: (Int) -> Unit = {},
    model: DetailViewModel = viewModel(factory = DetailViewModelFactory(infoId))
) {
    // Every read of uiState below recomposes this screen whenever the view model's state flow
    // emits.
    val uiState by model.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These initial values (blank token, no accounts, blank active id, no mock user) stay in
    // effect until each flow first emits, so the first frames treat the viewer as having no token.
    val token by TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    val accounts by TelreliaApp.instance.accountStore.accountsFlow.collectAsState(initial = emptyList())
    val activeId by TelreliaApp.instance.accountStore.activeAccountIdFlow.collectAsState(initial = "")
    val mockUser by TelreliaApp.instance.tokenStore.mockUserFlow.collectAsState(initial = null)
    val detailWantBtnVisible by AppConfigStore.detailWantButtonVisibleFlow.collectAsState()
    val tradeOrderVisible by AppConfigStore.tradeOrderVisibleFlow.collectAsState()

    // Gives the active account's userId when it is positive, then the mock user's id, then 0. A
    // blank activeId never matches an account. Example: an active account with userId 0 and a mock
    // user with id 42 gives 42, and no match with no mock user gives 0.
    val currentUserId = remember(accounts, activeId, mockUser) {
        val account = accounts.firstOrNull { it.id == activeId && activeId.isNotBlank() }
        val uid = account?.userId ?: 0
        if (uid > 0) uid else (mockUser?.userId ?: 0)
    }
    /** 是否为本人发布：服务端 user_id 与当前账号一致。 */
    val isOwnPost = currentUserId > 0 && uiState.detail?.user?.user_id == currentUserId

    // The overlay and UI flags use plain remember, so they reset when the composable's saved state
    // is recreated; only the list scroll position below uses rememberSaveable.
    var dialContactTarget by remember { mutableStateOf<DialContactTarget?>(null) }
    var showImagePreview by remember { mutableStateOf(false) }
    var imagePreviewStartIndex by remember { mutableIntStateOf(0) }
    var showShare by remember { mutableStateOf(false) }
    // Stays empty unless the detail has no static cover. In that case it holds the raw
    // share_info_img setting, which is later passed to pickInfoShareCoverImageUrl.
    var detailShareCoverUrl by remember { mutableStateOf("") }
    var activeBrowseSection by remember { mutableStateOf(SearchCategory.SupplyDemand) }
    // Starts false and is set to true only inside contactAuthor's last branch. It controls
    // showComment in the bottom bar.
    var hasInfoCommentModulePerm by remember { mutableStateOf(false) }
    // LazyListState.Saver lets the scroll position survive recreation, and the stable item keys
    // below map it back to the same sections.
    val detailListState = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }
    // 详情本身没有静态封面时，改用后台配置的分享图。
    LaunchedEffect(uiState.detail?.cover_url, uiState.detail?.video_cover_urls) {
        // Keyed on the two cover fields, so this reruns when the detail arrives or its covers
        // change.
        val staticCover = firstStaticCoverUrl(
            uiState.detail?.cover_url,
            uiState.detail?.video_cover_urls
        )
        // A static cover makes the fallback empty. Otherwise the share_info_img value is read
        // through a new SettingRepository inside the effect's coroutine.
        detailShareCoverUrl = if (!staticCover.isNullOrBlank()) {
            ""
        } else {
            SettingRepository().getValue("share_info_img")
        }
    }
    // Null until the detail loads, which makes openShare do nothing. A blank trimmed title falls
    // back to the info-type label. Optional text fields are trimmed and become null when blank,
    // and the author name prefers realname over username.
    val sharePayload = remember(uiState.detail, infoId, detailShareCoverUrl) {
        uiState.detail?.let {
            ShareSheetPayload(
                title = it.title.trim().ifBlank {
                    detailInfoTypeTitle(it.info_type)
                },
                desc = it.desc?.trim()?.ifBlank { null },
                path = "pages/info/detail",
                scene = MiniProgramShare.infoScene(infoId),
                coverUrl = pickInfoShareCoverImageUrl(
                    detailCoverUrl = it.cover_url,
                    shareInfoImgRaw = detailShareCoverUrl,
                    videoCoverUrls = it.video_cover_urls
                ),
                infoPriceLine = model.priceText().ifBlank { null },
                authorDisplayName = it.user.realname?.trim()?.ifBlank { null }
                    ?: it.user.username?.trim()?.ifBlank { null },
                companyShortName = it.company?.address?.trim()?.ifBlank { null },
                listAuthorAvatarUrl = it.user.avatar?.trim()?.ifBlank { null },
                detailRouteType = "info",
                detailRouteId = infoId,
                detailApiKind = "detail"
            )
        }
    }
    // Sets showShare only when a payload exists, so the share button does nothing before the
    // detail loads.
    val openShare: () -> Unit = {
        sharePayload?.let { showShare = true }
    }
    // While the preview or the share sheet is open, both the header share button and the whole
    // bottom bar are hidden.
    val shareBlocked = showImagePreview || showShare
    val showHeaderShareButton = !shareBlocked
    // With no token this calls onTradeOrder instead of toggling. With a token it toggles only once
    // the detail has loaded.
    val toggleFavorite: () -> Unit = {
        if (token.isBlank()) {
            onTradeOrder()
        } else if (uiState.detail != null) {
            model.toggleFavorite(infoId)
        }
    }
    // The cases are checked in order. With no token it calls onTradeOrder. For the viewer's own
    // post it calls onTabSelect with infoId. Otherwise a coroutine sets hasInfoCommentModulePerm
    // and passes infoId, widened to Long, to onVideoProgress. Because the token check comes first,
    // the own-post branch needs a non-blank token.
    val contactAuthor: () -> Unit = {
        when {
            token.isBlank() -> onTradeOrder()
            currentUserId > 0 && uiState.detail?.user?.user_id == currentUserId -> onTabSelect(infoId)
            else -> scope.launch {
                hasInfoCommentModulePerm = true
                onVideoProgress(infoId.toLong())
            }
        }
    }
    // The phone number is fetched on each tap. A null or blank result shows no dialog. The company
    // name is read from uiState after the fetch returns, so it reflects the detail as it is at
    // that moment.
    val requestDial: () -> Unit = {
        if (token.isBlank()) {
            onTradeOrder()
        } else {
            scope.launch {
                val phone = model.fetchContactPhone(infoId)
                if (!phone.isNullOrBlank()) {
                    dialContactTarget = DialContactTarget(phone, uiState.detail?.company?.name)
                }
            }
        }
    }
    // The dialog, share sheet and preview come after the Scaffold inside this Box, so they draw on
    // top of it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                DetailTopBar(
                    activeSection = activeBrowseSection,
                    onSectionChange = { activeBrowseSection = it },
                    showShareButton = showHeaderShareButton,
                    onBack = onBack,
                    onShare = openShare,
                    onMediaClick = onMediaClick,
                    onOpenWant = onOpenWant
                )
            },
            bottomBar = {
                if (showHeaderShareButton) {
                    DetailBottomBar(
                        detail = uiState.detail,
                        favorited = uiState.favorited,
                        isOwnPost = isOwnPost,
                        showComment = hasInfoCommentModulePerm,
                        showWantButton = AppConfigStore.isDetailWantButtonAllowed(detailWantBtnVisible),
                        showTradeOrder = AppConfigStore.isTradeOrderBarAllowed(tradeOrderVisible),
                        onToggleFavorite = toggleFavorite,
                        onDial = requestDial,
                        onContact = contactAuthor
                    )
                }
            },
            containerColor = PageBg
        ) { padding ->
            val detail = uiState.detail
            // With no detail, loading takes precedence over error. A failed load shows the message
            // and a retry button that calls model.load(), and when the screen is neither loading
            // nor in error it stays blank.
            if (detail == null) {
                when {
                    uiState.loading -> Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    }
                    uiState.error != null -> Column(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(text = uiState.error!!, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { model.load() }) { Text("重试") }
                    }
                    else -> Unit
                }
            } else {
                // Each section has a fixed key, and the optional stats item is the only one that
                // can be missing.
                LazyColumn(
                    state = detailListState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(
                        start = 0.dp,
                        end = 0.dp,
                        // 已在 Scaffold 的 padding 参数里吃掉状态栏：此处仅留 8dp 呼吸。
                        top = 8.dp,
                        bottom = 32.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // An image tap records the tapped index and opens the preview. The first
                    // lambda argument is ignored because the preview rebuilds its items from the
                    // detail.
                    item(key = "overview") {
                        DetailOverviewSection(
                            detail = detail,
                            usdCnyRate = uiState.usdCnyRate,
                            model = model,
                            onImageClick = { _, index ->
                                imagePreviewStartIndex = index
                                showImagePreview = true
                            },
                            onAuthorClick = onAuthorClick,
                            onCompanyClick = onCompanyClick,
                            onUserClick = onUserClick
                        )
                    }
                    item(key = "video_ad_slot") {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp)
                                .padding(top = 12.dp)
                        ) {
                            VideoProgressBulletinPlaceholder()
                        }
                    }
                    // Shown only when process_status is 0, the same test passed as isPublished to
                    // the Q&A channel. Each count adds the virtual and real values and is floored
                    // at 1: virtual_view 0 plus view_count 0 shows 1, and 5 plus 12 shows 17.
                    if (detail.process_status == 0) {
                        item(key = "detail_stats_peek") {
                            DetailStatsPeekInlineSection(
                                pendingTitle = detail.title.trim().ifBlank {
                                    detailInfoTypeTitle(detail.info_type)
                                },
                                peopleViewCount = max(detail.virtual_user + detail.people_view_count, 1),
                                viewCount = max(detail.virtual_view + detail.view_count, 1),
                                total = uiState.total,
                            )
                        }
                    }
                    item(key = "qa_channel") {
                        // The context is captured inside the item so the jump lambda below can use
                        // it.
                        val infoQaCtx = LocalContext.current
                        // The author-service jump asks MiniProgramNative.launchOrFallback for the
                        // author page path on the process tab, passing the current token and
                        // onTradeOrder.
                        InfoSupplyDemandQuestionChannel(
                            viewModel = model,
                            infoId = infoId,
                            isPublished = detail.process_status == 0,
                            onJumpAuthorService = {
                                MiniProgramNative.launchOrFallback(
                                    infoQaCtx,
                                    MiniProgramShare.pathInfoAuthorPage(
                                        infoId,
                                        InfoSupplyDemandQuestionChannel.AUTHOR_TAB_PROCESS,
                                    ),
                                    token,
                                    onTradeOrder
                                )
                            },
                        )
                    }
                }
            }
        }
        // Visible only while a dial target is set. Confirming dials the number and clears the
        // target, and cancelling or dismissing clears it without dialling.
        dialContactTarget?.let { target ->
            AlertDialog(
                onDismissRequest = { dialContactTarget = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            dialPhonePlain(context, target.phone)
                            dialContactTarget = null
                        }
                    ) {
                        Text("呼出", style = MaterialTheme.typography.bodyLarge)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { dialContactTarget = null }) {
                        Text("取消", style = MaterialTheme.typography.bodyLarge)
                    }
                },
                title = { Text("拨打电话") },
                text = {
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Text(target.phone, style = MaterialTheme.typography.headlineSmall)
                        // The company line and its spacer appear only when the name is non-blank.
                        if (!target.companyName.isNullOrBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Text(target.companyName, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            )
        }
        // context as? ComponentActivity yields null when the context is not an activity, and that
        // null is passed on to the sheet.
        if (showShare && sharePayload != null) {
            ShareBottomSheet(
                visible = true,
                payload = sharePayload,
                onDismiss = { showShare = false },
                activity = context as? ComponentActivity
            )
        }
        // 全屏图集预览
        if (showImagePreview && uiState.detail != null) {
            // The non-null assertion matches the check in the enclosing condition. uiState is a
            // delegated property, so the compiler cannot smart-cast it.
            val previewDetail = uiState.detail!!
            // Cached against video_urls only, so model.videoUrls() is called again only when that
            // field changes.
            val videoUrls = remember(previewDetail.video_urls) {
                model.videoUrls()
            }
            // Items are rebuilt when the images, the video list or the video covers change.
            // initialIndex is the index recorded by the last overview tap.
            val previewItems = remember(previewDetail.image_urls, videoUrls, previewDetail.video_cover_urls) {
                buildDetailMediaPreviewItems(videoUrls, previewDetail.image_urls, previewDetail.video_cover_urls)
            }
            // Favouriting from the preview goes through toggleFavorite, so it does the same token
            // check as the bottom bar.
            MediaFullscreenPreview(
                items = previewItems,
                initialIndex = imagePreviewStartIndex,
                onDismiss = { showImagePreview = false },
                context = context,
                isFavorited = uiState.favorited,
                onToggleFavorite = toggleFavorite
            )
        }
    }
}
