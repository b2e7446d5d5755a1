/*
 * Supplies two white icons for a fullscreen image preview: a back icon built on AppBackIcon and a
 * delete icon, each with its own accessibility description.
 */
/*
 * Shows a full-screen black dialog that pages horizontally through images and videos, with a close
 * button, a page counter, an optional delete button and a long-press action menu.
 * ImageFullscreenPreview turns plain URL lists into image pages and hands them to
 * MediaFullscreenPreview. That composable owns the pager, the per-page zoom map, the image bytes
 * used by share and save, the shared mute flag, and a PreviewVideoPlayerCache that is released
 * when the dialog leaves composition. Image pages report their zoom and bytes upward through
 * callbacks, and the parent uses the current page's zoom to lock paging while an image is
 * enlarged. Video pages play only while current, and PreviewFullscreenWindowEffect keeps the
 * system bars black for as long as the dialog is shown.
 */
package com.telrelia.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import android.content.Context
import android.view.Window
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.request.SuccessResult
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.mediaImageRequest
import com.telrelia.app.media.previewDecodeSize
import com.telrelia.app.media.shouldUpgradePreviewQuality
import com.telrelia.app.util.ImagePreviewActions
import com.telrelia.app.util.findComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
private fun CloseBackIcon() {
    AppBackIcon(color = Color.White, contentDescription = "关闭")
}

@Composable
private fun DeleteIcon() {
    Icon(
        Icons.Filled.Delete,
        contentDescription = "删除",
        tint = Color.White,
    )
}

/**
 * Adapts a URL list to MediaFullscreenPreview. Page i displays urls[i] and uses thumbnails[i] as
 * its preview, falling back to urls[i] when thumbnails is null or shorter than urls.
 */
@Composable
fun ImageFullscreenPreview(
    urls: List<String>,
    initialIndex: Int,
    onClose: () -> Unit,
    context: Context = LocalContext.current,
    /** 与 [urls] 一一对应的预览地址，缺项时使用对应的 url */
    thumbnails: List<String>? = null,
    isFavorite: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    onDelete: ((Int) -> Unit)? = null,
) {
    // With an empty list nothing is composed, so no dialog opens and onClose is never called from
    // here.
    if (urls.isEmpty()) return
    // Example: urls [a, b, c] with thumbnails [ta] give Image(a, ta), Image(b, b) and Image(c, c).
    val pages = urls.mapIndexed { index, url ->
        val preview = thumbnails?.getOrNull(index) ?: url
        DetailMediaPreviewItem.Image(display = url, preview = preview)
    }
    MediaFullscreenPreview(
        pages = pages,
        initialPage = initialIndex,
        onClose = onClose,
        context = context,
        isFavorite = isFavorite,
        onFavorite = onFavorite,
        onDelete = onDelete,
    )
}

/**
 * Hosts the pager dialog for mixed image and video pages. initialPage is clamped, so 7 with three
 * pages opens the last page and -1 opens the first. onDelete receives the index of the page on
 * screen. When the caller later passes a shorter list, the effect keyed on pages.size moves the
 * pager back into range.
 */
@Composable
fun MediaFullscreenPreview(
    pages: List<DetailMediaPreviewItem>,
    initialPage: Int,
    onClose: () -> Unit,
    context: Context = LocalContext.current,
    isFavorite: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    onDelete: ((Int) -> Unit)? = null,
) {
    if (pages.isEmpty()) return

    // Used only to launch the share and save actions from the menu callback.
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(
        initialPage = initialPage.coerceIn(0, pages.lastIndex),
    ) { pages.size }

    // Last zoom reported by each page index, so returning to a page restores the scroll lock that
    // matches its zoom.
    val pageScales = remember { mutableStateMapOf<Int, Float>() }
    // Image bytes reported by pages, keyed by URL. The menu looks up the preview URL first and
    // then the display URL.
    val pageBytes = remember { mutableStateMapOf<String, ByteArray>() }
    // Zoom of the page on screen. This value alone decides whether image pages may be swiped.
    var currentScale by remember { mutableFloatStateOf(1f) }
    var showMenu by remember { mutableStateOf(false) }
    // The page whose long press opened the menu. It is kept apart from currentPage so the menu
    // acts on that page.
    var menuPage by remember { mutableIntStateOf(0) }
    // One flag shared by every video page, so muting one video keeps the following videos muted
    // too.
    var muted by remember { mutableStateOf(false) }

    // Created once for this dialog. The effect below releases it when the preview leaves
    // composition.
    val videoCache = remember { PreviewVideoPlayerCache(context) }
    DisposableEffect(videoCache) {
        onDispose { videoCache.releaseAll() }
    }

    // When the pager moves to another page, copy that page's stored zoom into currentScale. A page
    // that never reported a zoom counts as 1, which unlocks paging.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }
            .distinctUntilChanged()
            .collect { page ->
                currentScale = pageScales[page] ?: 1f
            }
    }

    // Runs whenever the page count changes, for example after a delete. Example: the pager is at
    // index 4 and the list drops to 4 pages, so target becomes 3 and the pager scrolls there.
    LaunchedEffect(pages.size) {
        // Guards coerceIn, which throws when lastIndex is -1.
        if (pages.isEmpty()) return@LaunchedEffect
        val target = pagerState.currentPage.coerceIn(0, pages.lastIndex)
        if (pagerState.currentPage != target) {
            pagerState.scrollToPage(target)
        }
    }

    // Clamped so that indexing pages stays in range while currentPage may still point past a
    // shortened list.
    val currentPage = pagerState.currentPage.coerceIn(0, pages.lastIndex)
    val currentItem = pages[currentPage]
    // Paging is locked while the current image is zoomed past 1.01, so one-finger drags pan the
    // image instead of turning the page. The threshold matches isZoomed in PreviewPagerImage.
    // Video pages always allow paging.
    val userScrollEnabled = when (currentItem) {
        is DetailMediaPreviewItem.Image -> currentScale <= 1.01f
        is DetailMediaPreviewItem.Video -> true
    }

    // A full-width dialog that draws under the system bars. A back press or dismissal request
    // calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called inside the dialog content so that LocalView belongs to the dialog window.
        PreviewFullscreenWindowEffect(context)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
                // Keeps up to three neighbouring pages composed on each side, and none when there
                // is a single page: 10 pages give 3, and 2 pages give 1. Composed neighbours start
                // their first image load early, but each holds back its second request until it
                // has been current.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = minOf(pages.lastIndex, 3),
                    userScrollEnabled = userScrollEnabled,
                ) { page ->
                    when (val item = pages[page]) {
                        is DetailMediaPreviewItem.Image -> PreviewPagerImage(
                            display = item.display,
                            preview = item.preview,
                            isCurrent = pagerState.currentPage == page,
                            onScaleChange = { scale ->
                                pageScales[page] = scale
                                if (pagerState.currentPage == page) currentScale = scale
                            },
                            onLongPress = {
                                menuPage = page
                                showMenu = true
                            },
                            onBytes = { url, bytes -> pageBytes[url] = bytes },
                        )
                        is DetailMediaPreviewItem.Video -> PreviewPagerVideo(
                            player = videoCache.getOrCreate(item.url),
                            isActive = pagerState.currentPage == page,
                            isMuted = muted,
                            onToggleMute = { muted = it },
                            onLongPress = {
                                if (onFavorite != null) {
                                    // The video menu offers only the favourite entry. Without
                                    // onFavorite the long press is ignored, so an empty menu never
                                    // opens.
                                    menuPage = page
                                    showMenu = true
                                }
                            },
                        )
                    }
                }

                // 状态栏区域填充纯黑
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .background(Color.Black),
                )

                // A top bar below the status bar: close on the left, counter in the centre, delete
                // on the right.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                ) {
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.align(Alignment.CenterStart),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }

                    // The counter is hidden when there is only one page.
                    if (pages.size > 1) {
                        Text(
                            text = "${pagerState.currentPage + 1} / ${pages.size}",
                            modifier = Modifier.align(Alignment.Center),
                            color = Color.White,
                            fontSize = 16.sp,
                        )
                    }

                    // With one page left, the dialog closes before onDelete runs. With more pages,
                    // the dialog stays open and the page-count effect re-clamps the pager.
                    if (onDelete != null) {
                        IconButton(
                            onClick = {
                                val page = pagerState.currentPage.coerceIn(0, pages.lastIndex)
                                if (pages.size == 1) onClose()
                                onDelete(page)
                            },
                            modifier = Modifier.align(Alignment.CenterEnd),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Delete,
                                contentDescription = null,
                                tint = Color.White,
                            )
                        }
                    }
                }

                // 长按菜单
                if (showMenu) {
                    // If pages shrank while the menu was open, getOrNull yields null and the menu
                    // keeps only the favourite entry.
                    val menuItem = pages.getOrNull(menuPage)
                    val isImage = menuItem is DetailMediaPreviewItem.Image
                    // Entries are matched by their text in the callback below, so a label changed
                    // here must be changed there as well. Images get share, save and favourite;
                    // videos get favourite only.
                    val menuItems = buildList {
                        if (isImage) {
                            add("分享")
                            add("保存图片")
                        }
                        if (onFavorite != null) add(if (isFavorite) "取消收藏" else "收藏")
                    }
                    // The index lambda maps a tap back to menuItems. The last lambda only hides
                    // the menu.
                    ActionSheetOverlay(
                        menuItems,
                        { index ->
                            val label = menuItems.getOrNull(index) ?: ""
                            // The menu is hidden before any action is launched.
                            showMenu = false
                            when (val item = pages.getOrNull(menuPage)) {
                                is DetailMediaPreviewItem.Image -> {
                                    // Bytes reported under the preview URL take priority. The
                                    // value is null if neither URL has reported bytes yet.
                                    val bytes = pageBytes[item.preview] ?: pageBytes[item.display]
                                    when (label) {
                                        "分享" -> scope.launch {
                                            ImagePreviewActions.shareImage(context, item.preview, bytes)
                                        }
                                        "保存图片" -> scope.launch {
                                            ImagePreviewActions.saveImage(context, item.preview, bytes)
                                        }
                                        "收藏", "取消收藏" -> onFavorite?.invoke()
                                    }
                                }
                                is DetailMediaPreviewItem.Video -> {
                                    if (label == "收藏" || label == "取消收藏") onFavorite?.invoke()
                                }
                                null -> Unit
                            }
                        },
                        { showMenu = false },
                    )
                }

                // Composed last, so it sits above the pager and the menu inside the dialog window.
                AppToastHost()
        }
    }
}

/**
 * Paints the status and navigation bars black with light status-bar icons off, on both the dialog
 * window and the host activity window. When the effect leaves composition, or when view or context
 * changes, it restores each window's own previous colours and icon mode.
 */
@Composable
private fun PreviewFullscreenWindowEffect(context: Context) {
    val view = LocalView.current
    DisposableEffect(view, context) {
        val windows = mutableListOf<Window>()
        (view.parent as? DialogWindowProvider)?.window?.let(windows::add)
        context.findComponentActivity()?.window?.let(windows::add)
        // Ensures each window is changed and restored only once, even when the dialog and the
        // activity resolve to the same window.
        val uniqueWindows = windows.distinct()
        // With no window found, there is nothing to change or restore.
        if (uniqueWindows.isEmpty()) return@DisposableEffect onDispose { }

        // All original values are captured before any window is changed.
        val saved = uniqueWindows.associateWith { win ->
            val ctrl = WindowCompat.getInsetsController(win, view)
            Triple(win.statusBarColor, win.navigationBarColor, ctrl.isAppearanceLightStatusBars)
        }
        uniqueWindows.forEach { win ->
            val ctrl = WindowCompat.getInsetsController(win, view)
            win.statusBarColor = Color.Black.toArgb()
            win.navigationBarColor = Color.Black.toArgb()
            ctrl.isAppearanceLightStatusBars = false
        }
        onDispose {
            saved.forEach { (win, state) ->
                val ctrl = WindowCompat.getInsetsController(win, view)
                win.statusBarColor = state.first
                win.navigationBarColor = state.second
                ctrl.isAppearanceLightStatusBars = state.third
            }
        }
    }
}

/**
 * Shows one ExoPlayer through a PlayerView and plays it only while isActive. It overlays a loading
 * spinner and a mute button. The view is kept in playerViewRef so that player events can hide its
 * controller.
 */
@Composable
private fun PreviewPagerVideo(
    player: ExoPlayer,
    isActive: Boolean,
    isMuted: Boolean,
    onToggleMute: (Boolean) -> Unit,
    onLongPress: () -> Unit,
) {
    // Held as state rather than a plain reference, so the effects keyed on it run again once the
    // factory has created the view.
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    val showLoading = rememberVideoPlayerLoading(player, isActive)

    // Sets volume to 0 or 1 from the shared mute flag. It is reapplied whenever the flag or the
    // player changes.
    DisposableEffect(isMuted, player) {
        player.volume = if (isMuted) 0f else 1f
        onDispose { }
    }

    // Hides the controller whenever playback starts, and immediately if the player is already
    // playing, so the controls do not cover a running video. The listener is removed when the
    // player or the view changes.
    DisposableEffect(player, playerViewRef.value) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) playerViewRef.value?.hideController()
            }
        }
        player.addListener(listener)
        if (player.isPlaying) {
            playerViewRef.value?.hideController()
        }
        onDispose { player.removeListener(listener) }
    }

    // playWhenReady follows isActive, so swiping away stops the old page and the new current page
    // starts as soon as it is ready. An inactive page is also paused explicitly.
    LaunchedEffect(isActive, player, playerViewRef.value) {
        player.playWhenReady = isActive
        if (!isActive) {
            player.pause()
        } else if (player.isPlaying) {
            playerViewRef.value?.hideController()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(player) {
                // Only long press is detected here, and it is passed up to open the menu.
                detectTapGestures(
                    onLongPress = { onLongPress() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The factory runs once per view. update rebinds the player on every recomposition, so a
        // different player from the cache attaches to the same view.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    useController = true
                    // Auto-show is off and buffering is hidden, so loading feedback comes only
                    // from the spinner driven by rememberVideoPlayerLoading.
                    controllerAutoShow = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    playerViewRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.player = player
                if (player.isPlaying) it.hideController()
            },
        )
        if (showLoading) {
            VideoLoadingSpinner()
        }

        // 静音按钮（左下角，避开系统导航栏）
        if (isActive) {
            // The mute button is shown only on the active page.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .navigationBarsPadding()
                    .padding(start = 16.dp, bottom = 20.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color(0x99000000))
                    .clickable {
                        // Sends the toggled value up. The flag lives in the parent, so every page
                        // shares it.
                        onToggleMute(!isMuted)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isMuted)
                        Icons.AutoMirrored.Filled.VolumeOff
                    else
                        Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = if (isMuted) "取消静音" else "静音",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Loads one image in up to two stages and supports double tap, pinch zoom and panning while
 * zoomed. The display request starts at once. When shouldUpgradePreviewQuality returns true for
 * the pair, a preview request is layered on top once the page has been current, and the first
 * image is dropped when that request succeeds.
 */
@Composable
private fun PreviewPagerImage(
    display: String,
    preview: String,
    isCurrent: Boolean,
    onScaleChange: (Float) -> Unit,
    onLongPress: () -> Unit,
    onBytes: (String, ByteArray) -> Unit,
) {
    val context = LocalContext.current
    val decodeSize = remember(context) { previewDecodeSize(context) }
    val lowFirst = remember(display, preview) {
        shouldUpgradePreviewQuality(display, preview)
    }
    // Turns true the first time the page is current and stays true after swiping away. A neighbour
    // composed ahead of time therefore waits, while a visited page keeps its second stage.
    var allowLargeLoad by remember(display, preview) { mutableStateOf(isCurrent) }
    LaunchedEffect(isCurrent) {
        if (isCurrent) allowLargeLoad = true
    }
    val firstRequest = remember(display, decodeSize) {
        mediaImageRequest(context, display, decodeSize)
    }
    // null means there is no second stage: either lowFirst is false or the page has not yet been
    // current.
    val largeRequest = remember(preview, decodeSize, lowFirst, allowLargeLoad) {
        if (lowFirst && allowLargeLoad) mediaImageRequest(context, preview, decodeSize) else null
    }
    var firstLoaded by remember(display, preview) { mutableStateOf(false) }
    var largeLoaded by remember(display, preview) { mutableStateOf(false) }
    // Zoom and pan reset when the display URL changes.
    var scale by remember(display) { mutableFloatStateOf(1f) }
    var offset by remember(display) { mutableStateOf(Offset.Zero) }

    val isZoomed = scale > 1.01f
    val imageModifier = Modifier
        .fillMaxSize()
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            translationX = offset.x
            translationY = offset.y
        }
    // Both loaded flags reset when either URL changes, which brings the spinner back.
    LaunchedEffect(display, preview) {
        firstLoaded = false
        largeLoaded = false
    }
    // Reports every zoom change upward, including the initial 1 on first composition.
    LaunchedEffect(scale) { onScaleChange(scale) }

    // 解码出图片字节并缓存，供分享/保存使用
    fun cacheBytesForShare(result: SuccessResult) {
        // Launched in the activity's lifecycleScope rather than a composition scope, so the work
        // continues after this page leaves composition. With no activity found, nothing is cached.
        context.findComponentActivity()?.lifecycleScope?.launch(Dispatchers.IO) {
            val bytes = ImagePreviewActions.readBytesFromDrawable(result)
            // Stored under both URLs in ImagePreviewActions. The bytes are reported to the parent
            // on the main thread under preview, the key the menu checks first.
            if (bytes != null) {
                ImagePreviewActions.rememberBytes(preview, bytes)
                ImagePreviewActions.rememberBytes(display, bytes)
                withContext(Dispatchers.Main) { onBytes(preview, bytes) }
                return@launch
            }
            // If reading from the drawable fails, bytes are taken from the cache, trying preview
            // before display.
            val disk = ImagePreviewActions.captureFromCache(preview)
                ?: ImagePreviewActions.captureFromCache(display)
            if (disk != null) withContext(Dispatchers.Main) { onBytes(preview, disk) }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(display) {
                // Double tap switches between 1 and exactly 2; zooming out also recentres the
                // image. This detector also supplies the long press that opens the menu.
                detectTapGestures(
                    onDoubleTap = {
                        if (scale > 1.01f) {
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            scale = 2f
                        }
                    },
                    onLongPress = { onLongPress() },
                )
            }
            .pointerInput(display) {
                // Each gesture loops over pointer events until every finger is lifted. Zoom
                // changes only while at least two fingers are down.
                awaitEachGesture {
                    var zooming = false
                    var initialDist: Float? = null
                    var initialScale = 1f

                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.changes.all { !it.pressed }) break

                        val pressed = event.changes.filter { it.pressed }

                        if (pressed.size >= 2) {
                            if (!zooming) {
                                initialDist = (pressed[0].position - pressed[1].position).getDistance()
                                // The first two-finger frame records the starting finger distance
                                // and the current scale as the baseline.
                                initialScale = scale; zooming = true
                            }
                            val dist = (pressed[0].position - pressed[1].position).getDistance()
                            if (initialDist != null && initialDist!! > 0f)
                                // Example: initialScale 1.5, with fingers starting 200 px apart
                                // and spreading to 300 px, gives 1.5 × 1.5 = 2.25. Pinching in is
                                // floored at 1, and a zero starting distance skips the update.
                                scale = (initialScale * (dist / initialDist!!)).coerceAtLeast(1f)
                            // Back at 1, any pan offset is cleared so the image is centred again.
                            if (scale <= 1f) { offset = Offset.Zero }
                            // Consumed so that other detectors do not also act on the pinch.
                            pressed.forEach { it.consume() }
                        } else {
                            // Dropping to one finger ends the pinch. A second finger placed again
                            // takes a new baseline from the current scale, so the zoom does not
                            // jump.
                            zooming = false
                            initialDist = null
                        }
                    }
                }
            }
            .then(
                if (isZoomed) {
                    // The drag detector exists only while zoomed and is keyed on scale, so it
                    // restarts after each zoom change. When not zoomed, drags reach the pager
                    // instead.
                    Modifier.pointerInput(display, scale) {
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            offset += dragAmount
                        }
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {

        // 加载中指示器
        if (!firstLoaded && !largeLoaded) {
            // Shown until either stage has loaded.
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Color.White.copy(alpha = 0.8f),
            )
        }

        // 第一张图
        if (firstRequest != null && (!largeLoaded || !lowFirst)) {
            // The first image stays visible while the second stage has not loaded, and always when
            // there is no second stage. Its bytes are cached only when there is no second stage.
            MediaAsyncImage(
                request = firstRequest,
                modifier = imageModifier,
                contentScale = ContentScale.Fit,
                onSuccess = { state ->
                    firstLoaded = true
                    if (!lowFirst) {
                        cacheBytesForShare(state)
                    }
                },
            )
        }

        // 第二张图（高清图，叠加在第一张上面）
        if (largeRequest != null) {
            // Drawn after the first image, so it sits on top with the same zoom transform. Its
            // success hides the first image and caches its bytes.
            MediaAsyncImage(
                request = largeRequest,
                modifier = imageModifier,
                contentScale = ContentScale.Fit,
                onSuccess = { state ->
                    largeLoaded = true
                    cacheBytesForShare(state)
                },
            )
        }
    }
}
