/*
 * The app's own media picker: a full-screen sheet with a grid of the device's recent images and/or
 * videos (MediaGalleryLoader), a numbered multi-selection up to maxSelection, a full-screen preview
 * of one item, and camera entries. Confirming copies each picked item into an upload snapshot
 * (copyPickedUris) and hands the copies to onPicked, then dismisses. With maxSelection 1 a pick
 * confirms at once. A camera entry calls the caller's onTakePhoto / onRecordVideo when given;
 * without one the sheet opens its own tap-and-hold camera (TapHoldCameraCaptureDialog) and hands
 * the capture to onPicked. createCaptureUri and rememberCameraPermissionRunner serve the callers'
 * own system-camera launches.
 */
package com.telrelia.app.ui.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.ui.components.AppToast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dark backdrop of the sheet, also used as the page behind the grid cells' gaps.
 */
private val PickerBg = Color(0xFF111111)
/**
 * The same green as the login screen, used for the confirm button, the spinners and selected
 * circles.
 */
private val PickerGreen = Color(0xFF11B658)

/**
 * Shows nothing unless [visible]; the selection starts empty each time the sheet is shown.
 * [showTakePhoto] / [showTakeVideo] add the camera entries below the grid.
 */
@Composable
fun CustomMediaPickerSheet(
    visible: Boolean,
    kind: MediaPickerKind,
    maxSelection: Int,
    showTakePhoto: Boolean,
    showTakeVideo: Boolean,
    onDismiss: () -> Unit,
    onPicked: (List<Uri>) -> Unit,
    onTakePhoto: (() -> Unit)? = null,
    onRecordVideo: (() -> Unit)? = null,
) {
    // This return comes before every remember, so hiding the sheet drops all its state. The next
    // show starts with an empty selection and a fresh load.
    if (!visible) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The gallery list. Grid indices and previewIndex both index into this value.
    val items = remember { mutableStateOf<List<GalleryMediaItem>>(emptyList()) }
    // Selected ids in pick order. An id's position plus one is the number shown on its cell.
    val selectedOrder = remember { mutableStateOf<List<Long>>(emptyList()) }
    // Index into items of the item shown full-screen. null means no preview.
    val previewIndex = remember { mutableStateOf<Int?>(null) }
    // True while selected items are copied. It blocks toggling and confirming and draws the
    // dimming overlay.
    val preparing = remember { mutableStateOf(false) }
    // Starts true, so the spinner shows until the first load finishes or the permission is
    // refused.
    var loading by remember { mutableStateOf(true) }
    // Keyed on kind, so switching between images, videos and both checks the permission again.
    var galleryGranted by remember(kind) { mutableStateOf(hasGalleryPermission(context, kind)) }
    var tab by remember { mutableStateOf(PickerTab.Album) }

    val galleryPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        galleryGranted = result.values.any { it }
        // On refusal the spinner stops, so the no-permission text can show. galleryGranted stays
        // false, the effect does not restart, and the user is not asked again.
        if (!galleryGranted) loading = false
    }
    // Without permission the effect only asks. The grant flips galleryGranted, which restarts this
    // effect and performs the load.
    LaunchedEffect(kind, galleryGranted) {
        if (!galleryGranted) {
            galleryPermission.launch(galleryPermissions(kind))
            return@LaunchedEffect
        }
        loading = true
        // The loader follows kind. The list is replaced whole, so indices of any open preview
        // refer to the new list.
        items.value = when (kind) {
            MediaPickerKind.Image -> MediaGalleryLoader.loadImages(context)
            MediaPickerKind.Video -> MediaGalleryLoader.loadVideos(context)
            MediaPickerKind.All -> MediaGalleryLoader.loadAll(context)
        }
        loading = false
    }

    // The sheet's own camera: a capture goes to the caller like a picked item.
    val runWithCamera = rememberCameraPermissionRunner { AppToast.show("需要相机权限") }
    // A caller camera action takes over and the sheet closes. Without one, the camera permission
    // is checked or requested first, and only then does the tab change open the capture dialog.
    fun openCamera(selected: PickerTab, callerAction: (() -> Unit)?) {
        if (callerAction != null) {
            callerAction()
            onDismiss()
        } else {
            runWithCamera { tab = selected }
        }
    }
    // Any tab other than Album shows the capture dialog over the sheet. Dismissing it returns to
    // Album.
    if (tab != PickerTab.Album) {
        // A capture is handed over directly with its video flag and is not copied like a gallery
        // pick. Then the sheet closes.
        TapHoldCameraCaptureDialog(
            onDismiss = { tab = PickerTab.Album },
            onCaptured = { uri, isVideo ->
                tab = PickerTab.Album
                onPicked(PickedMedia(listOf(uri), listOf(isVideo)))
                onDismiss()
            },
        )
    }

    // Rebuilt on each composition with the current states and callbacks, so a tap confirms what is
    // selected at that moment.
    val confirm = ConfirmSelectionAction(selectedOrder, items, kind, scope, preparing, context, onPicked, onDismiss)

    // usePlatformDefaultWidth and decorFitsSystemWindows are off, so the dialog spans the whole
    // screen. The column below then pads itself for the status and navigation bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(PickerBg)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
                }
                Text(
                    text = when (kind) {
                        MediaPickerKind.Image -> "选择图片"
                        MediaPickerKind.Video -> "选择视频"
                        MediaPickerKind.All -> "选择图片或视频"
                    },
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                val count = selectedOrder.value.size
                // Confirming needs at least one pick and no copy in progress.
                val canConfirm = count > 0 && !preparing.value
                // With more than one slot the label shows progress; for example 2 picked of 9
                // reads "完成(2/9)". With a single slot it is plain "完成".
                Text(
                    text = if (maxSelection > 1) "完成($count/$maxSelection)" else "完成",
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (canConfirm) PickerGreen else Color(0xFF3A3A3A))
                        .clickable(enabled = canConfirm, onClick = confirm)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (canConfirm) Color.White else Color(0xFF8A8A8A),
                    fontSize = 14.sp,
                )
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Checked in order: the spinner, then the permission text, then the empty-album
                // text, then the grid.
                when {
                    loading -> CircularProgressIndicator(color = PickerGreen)
                    !galleryGranted -> Text("需要相册权限才能选择", color = Color(0xFF9A9A9A), fontSize = 14.sp)
                    items.value.isEmpty() -> Text("相册里还没有内容", color = Color(0xFF9A9A9A), fontSize = 14.sp)
                    else -> {
                        // Built from the list this grid shows, so cell indices always match it.
                        val list = items.value
                        // selectionFull becomes true once the pick count reaches maxSelection; for
                        // example 9 of 9.
                        val itemContent = CustomMediaPickerSheetItemContent(
                            items = list,
                            selectionFull = selectedOrder.value.size >= maxSelection,
                            maxSelection = maxSelection,
                            kind = kind,
                            scope = scope,
                            context = context,
                            onPicked = onPicked,
                            onDismiss = onDismiss,
                            itemsState = items,
                            selectedOrderState = selectedOrder,
                            previewIndexState = previewIndex,
                            preparingState = preparing,
                        )
                        // Four fixed columns with 2dp gaps. Cells are square through aspectRatio
                        // in MediaGridCell.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(4),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(2.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Keyed by media id, so cells keep their identity across a reload. Ids
                            // must be unique in the list.
                            items(list.size, key = { list[it].id }) { index ->
                                itemContent(this, index)
                            }
                        }
                    }
                }
                // The overlay covers the grid while copies are made and sits above any cell.
                if (preparing.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color(0x88000000)),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = PickerGreen) }
                }
            }
            // The bottom row appears only when at least one camera entry is enabled.
            if (showTakePhoto || showTakeVideo) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // The album label is always the selected one and its tap does nothing, because
                    // the grid above is the album.
                    PickerTabLabel("相册", selected = true) {}
                    if (showTakePhoto) PickerTabLabel("拍照", selected = false) { openCamera(PickerTab.Photo, onTakePhoto) }
                    if (showTakeVideo) PickerTabLabel("录像", selected = false) { openCamera(PickerTab.VideoRecord, onRecordVideo) }
                }
            }
        }
        // The preview is drawn inside the same dialog, on top of the sheet. getOrNull shows
        // nothing if the index no longer fits the current list.
        previewIndex.value?.let { index ->
            items.value.getOrNull(index)?.let { item ->
                MediaPickerPreview(
                    item = item,
                    selected = item.id in selectedOrder.value,
                    onToggle = ToggleSelectAction(
                        item, maxSelection, items, kind, scope, preparing, context, onPicked, onDismiss, selectedOrder,
                    ),
                    onClose = { previewIndex.value = null },
                )
            }
        }
    }
}

@Composable
private fun PickerTabLabel(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 4.dp),
        color = if (selected) Color.White else Color(0xFF9A9A9A),
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * One grid cell: the thumbnail (a Coil image, or a decoded frame with the duration for videos)
 * opens the preview, the corner circle selects and shows the 1-based order. A disabled cell is
 * dimmed and only previews.
 */
@Composable
internal fun MediaGridCell(
    item: GalleryMediaItem,
    selected: Boolean,
    selectedOrder: Int?,
    enabled: Boolean,
    onPreview: () -> Unit,
    onSelect: () -> Unit,
) {
    val context = LocalContext.current
    // A tap anywhere on the cell opens the preview, except on the corner circle, which has its own
    // click.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(Color(0xFF2A2A2A))
            .clickable(onClick = onPreview),
    ) {
        if (item.isVideo) {
            // The frame is remembered per item id and is null until loaded. Meanwhile only the
            // dark fill and the duration show.
            var frame by remember(item.id) { mutableStateOf<Bitmap?>(null) }
            // Keyed on the id, so a recycled cell showing another video loads that video's frame.
            LaunchedEffect(item.id) { frame = GalleryThumbnailLoader.load(context, item) }
            frame?.let {
                Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Text(
                text = formatMediaDuration(item.durationMs),
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                color = Color.White,
                fontSize = 11.sp,
            )
        } else {
            AsyncImage(model = item.uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The dimming is drawn before the circle, so the select circle stays on top of it.
        if (!enabled) Box(Modifier.fillMaxSize().background(Color(0x99000000)))
        // clickable comes before padding, so the touch area is the 22dp circle plus 6dp on each
        // side, 34dp in all. A disabled cell's circle ignores taps.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .semantics { contentDescription = "选择" }
                .clickable(enabled = enabled, onClick = onSelect)
                .padding(6.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(if (selected) PickerGreen else Color(0x33000000))
                .border(1.5.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The number is shown only when the caller passes an order, so a cell can be green
            // without a number.
            if (selectedOrder != null) Text("$selectedOrder", color = Color.White, fontSize = 12.sp)
        }
    }
}

/** Full-screen look at one item, with a select toggle; videos play with controls. */
@Composable
private fun MediaPickerPreview(
    item: GalleryMediaItem,
    selected: Boolean,
    onToggle: () -> Unit,
    onClose: () -> Unit,
) {
    // System back closes only the preview, not the whole sheet.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (item.isVideo) {
            // One player per item id, built, prepared and set to start once ready. A different
            // item gets a new player.
            val player = remember(item.id) {
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(item.uri))
                    prepare()
                    playWhenReady = true
                }
            }
            // Keyed on the player, so when the item changes or the preview leaves, the old
            // player's cleanup goes through MediaPickerVideoPreviewDisposable.
            DisposableEffect(player) { MediaPickerVideoPreviewDisposable(player) }
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The view fills the Compose box. The player is attached once, in the
                        // factory.
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        )
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Fit shows the whole image in the preview, while grid cells use Crop.
            AsyncImage(model = item.uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
            }
            Box(Modifier.weight(1f))
            // The toggle follows the same rules as a cell's circle: with room it adds, with one
            // slot it confirms at once, and when full it shows a toast.
            Text(
                text = if (selected) "取消选择" else "选择",
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (selected) Color(0xFF3A3A3A) else PickerGreen)
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Removes a selected id, or adds it at the end while there is room. With maxSelection 1 the pick
 * replaces the selection and confirms at once.
 */
internal fun customMediaPickerSheetToggleSelect(
    maxSelection: Int,
    items: MutableState<List<GalleryMediaItem>>,
    kind: MediaPickerKind,
    scope: CoroutineScope,
    preparing: MutableState<Boolean>,
    context: Context,
    onPicked: (List<Uri>) -> Unit,
    onDismiss: () -> Unit,
    selectedOrder: MutableState<List<Long>>,
    itemId: Long,
) {
    // Ignored while copying, so the selection cannot change under a copy in progress.
    if (preparing.value) return
    val current = selectedOrder.value
    when {
        // Removing an id closes the gap; for example [a, b, c] without b becomes [a, c], and c's
        // badge goes from 3 to 2.
        itemId in current -> selectedOrder.value = current - itemId
        // A maximum of 1, or anything lower, acts as single pick. The tapped id replaces any
        // earlier one and copying starts at once.
        maxSelection <= 1 -> {
            selectedOrder.value = listOf(itemId)
            customMediaPickerSheetConfirmSelection(selectedOrder, items, kind, scope, preparing, context, onPicked, onDismiss)
        }
        // Added at the end, so the badge numbers follow tap order.
        current.size < maxSelection -> selectedOrder.value = current + itemId
        else -> AppToast.show("最多选择${maxSelection}项")
    }
}

/**
 * Copies the selected items in selection order off the main thread; an item whose copy fails is
 * left out (copyPickedUris shows why). When nothing could be copied the sheet stays open.
 */
internal fun customMediaPickerSheetConfirmSelection(
    selectedOrder: MutableState<List<Long>>,
    items: MutableState<List<GalleryMediaItem>>,
    kind: MediaPickerKind,
    scope: CoroutineScope,
    preparing: MutableState<Boolean>,
    context: Context,
    onPicked: (List<Uri>) -> Unit,
    onDismiss: () -> Unit,
) {
    // A second confirm while copying is dropped, so one selection is copied once.
    if (preparing.value) return
    // Ids are matched against the current list in selection order. An id no longer present is
    // skipped.
    val byId = items.value.associateBy { it.id }
    val picked = selectedOrder.value.mapNotNull { byId[it] }
    // If none of the ids resolves, nothing happens and preparing stays false.
    if (picked.isEmpty()) return
    // Set before the coroutine starts, so a tap in the same frame already sees it.
    preparing.value = true
    scope.launch {
        val copied = ArrayList<Uri>(picked.size)
        val videos = ArrayList<Boolean>(picked.size)
        try {
            // The copies run on the IO dispatcher. The result is emitted back on the scope's own
            // context.
            withContext(Dispatchers.IO) {
                for (item in picked) {
                    // For a single-kind picker the kind decides the flag. Only All asks each item.
                    val isVideo = when (kind) {
                        MediaPickerKind.Image -> false
                        MediaPickerKind.Video -> true
                        MediaPickerKind.All -> item.isVideo
                    }
                    // Each item is copied alone, so every copy is paired with its own flag. For
                    // example, if the 2nd of 3 fails, the lists hold copies 1 and 3 and their two
                    // flags, still aligned.
                    copyPickedUris(listOf(item.uri), context, isVideo).forEach { copied += it; videos += isVideo }
                }
            }
        } finally {
            // Reset in finally, so a throw or a cancellation during copying does not leave the
            // overlay up and the sheet locked.
            preparing.value = false
        }
        // Only a non-empty result is handed on. If every copy failed, the sheet stays open with
        // its selection.
        if (copied.isNotEmpty()) emitPickedResult(onPicked, PickedMedia(copied, videos), onDismiss)
    }
}

/**
 * What the sheet hands to onPicked: the copies in pick order, and for each one whether it is a
 * video (the copies' names don't tell), for callers that take both kinds.
 */
class PickedMedia(copies: List<Uri>, val isVideo: List<Boolean>) : ArrayList<Uri>(copies)

/** 在应用缓存目录建一个拍摄用文件，返回其 FileProvider Uri。 */
fun createCaptureUri(context: Context, prefix: String, extension: String): Uri {
    /**
     * The file is only named here, not created, and lives under EnvStorage.cacheRoot. The
     * millisecond suffix separates captures made at different times.
     */
    val file = File(EnvStorage.cacheRoot(context), "${prefix}_${System.currentTimeMillis()}.$extension")
    /**
     * The authority is the package name plus ".fileprovider". FileProvider throws
     * IllegalArgumentException if that authority or directory is not configured for it.
     */
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * Returns a runner that runs its action at once when the camera permission is held, or asks for
 * it first and runs the action once granted; a refusal calls [onDenied].
 */
@Composable
fun rememberCameraPermissionRunner(onDenied: () -> Unit): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // The launcher callback is registered once, so reading through rememberUpdatedState makes a
    // denial call the latest onDenied.
    val currentOnDenied by rememberUpdatedState(onDenied)
    // A single slot holds the action while the system dialog is up. A second request before the
    // answer replaces the first.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pending.value
        // The slot is cleared before the action runs, so one grant runs one action.
        pending.value = null
        if (granted) action?.invoke() else currentOnDenied()
    }
    // Remembered per launcher, so the caller gets the same runner across recompositions.
    return remember(launcher) {
        { action ->
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                action()
            } else {
                pending.value = action
                launcher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}

/**
 * From API 33 (TIRAMISU) images and videos have separate permissions, and All asks for both. Older
 * versions use READ_EXTERNAL_STORAGE for every kind.
 */
private fun galleryPermissions(kind: MediaPickerKind): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        when (kind) {
            MediaPickerKind.Image -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            MediaPickerKind.Video -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            MediaPickerKind.All -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        }
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/**
 * Any one granted permission is enough. This matches the any-grant check on the request result, so
 * a partial grant on Android 13+ is not asked again.
 */
private fun hasGalleryPermission(context: Context, kind: MediaPickerKind): Boolean =
    galleryPermissions(kind).any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
