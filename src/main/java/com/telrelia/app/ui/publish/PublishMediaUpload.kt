/*
 * Builds the media part of a publish screen: a wrapping grid of image and video thumbnails, plus
 * fullscreen viewers for each kind. Each thumbnail has a remove button, an upload spinner, and
 * long-press drag reordering. The add tiles come after the thumbnails. The caller owns both lists
 * and applies every change through the callbacks. The grid keeps only short-lived drag state: the
 * dragged index and the total drag offset, tracked separately for images and videos. When a drag
 * ends, the grid turns the offset into a target index and reports it with onMoveImage or
 * onMoveVideo. The preview composables drop items with nothing to show and map each viewer page
 * back to its index in the original list before calling onDelete.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.mediaImageRequest
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.media.uploadPreviewDecodeSize
import com.telrelia.app.ui.components.ImageFullscreenPreview
import com.telrelia.app.ui.components.MediaAsyncImage
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.MediaFullscreenPreview
import kotlin.math.roundToInt

/**
 * Border colour of the add tiles.
 */
private val UploadDash = Color(0xFFD9D9D9)
/**
 * Fill colour of the add tiles.
 */
private val UploadAddBg = Color(0xFFFAFAFA)

/**
 * Lays out image cells, then video cells, then the image add tile, then the video add tile, all in
 * one FlowRow so every group shares the same rows and column count.
 */
@Composable
fun PublishMediaUploadGrid(
    images: List<PublishImageItem>,
    videos: List<PublishVideoItem>,
    showImageAdd: Boolean,
    showVideoAdd: Boolean,
    onRemoveImage: (Int) -> Unit,
    onMoveImage: (Int, Int) -> Unit,
    onPreviewImage: (Int) -> Unit,
    onRemoveVideo: (Int) -> Unit,
    onMoveVideo: (Int, Int) -> Unit,
    onPreviewVideo: (Int) -> Unit,
    onPickImages: () -> Unit,
    onPickVideo: () -> Unit,
    modifier: Modifier = Modifier,
    maxImages: Int = 5,
    maxVideos: Int = 3,
    imageAddLabel: String = "+最多上传5张图片",
    videoAddLabel: String = "+发视频",
    addColor: Color = Color(0xFF42B983),
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Decode size for thumbnails, taken from the 61dp cell width and passed to every image
    // request; it is recomputed only when the density changes.
    val previewSizePx = remember(density) {
        val boxPx = with(density) { 61.dp.roundToPx() }
        uploadPreviewDecodeSize(boxPx)
    }
    // An add tile shows only while its list is below the limit; with the default maxImages of 5, a
    // fifth image hides the image tile.
    val canAddImage = images.size < maxImages
    val canAddVideo = videos.size < maxVideos
    // Index of the cell being dragged (null when none) and the finger movement summed since the
    // drag began; images and videos keep separate pairs so a drag in one group never shifts cells
    // of the other.
    var draggingImageIndex by remember { mutableStateOf<Int?>(null) }
    var imageDragOffset by remember { mutableStateOf(Offset.Zero) }
    var draggingVideoIndex by remember { mutableStateOf<Int?>(null) }
    var videoDragOffset by remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        with(density) {
            // These must match the 61dp cell size and the 7dp spacing used below, or the
            // drop-index math drifts from what the user sees.
            val cellPx = 61.dp.toPx()
            val gapPx = 7.dp.toPx()
            // Number of cells that fit in one row, used to turn vertical drag distance into an index shift
            val columns = ((maxWidth.roundToPx() + gapPx) / (cellPx + gapPx)).toInt().coerceAtLeast(1)
            // FlowRow places cells one after another and wraps, so moving one row down adds
            // `columns` to a cell's place in the sequence; that holds even for videos that start
            // partway through a row.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                images.forEachIndexed { index, item ->
                    val preview = remember(item, previewSizePx) {
                        // Keyed on the item and the decode size, so the request is rebuilt only
                        // when one of them changes.
                        mediaImageRequest(context, item.displaySource()?.toString(), previewSizePx)
                    }
                    // Only items with a non-blank remoteUrl can be dragged; tapping needs only a
                    // display source. The onDrag guard ignores movement unless this cell is the
                    // one being dragged.
                    PublishUploadImageCell(
                        isDragging = draggingImageIndex == index,
                        dragOffset = if (draggingImageIndex == index) imageDragOffset else Offset.Zero,
                        draggable = item.remoteUrl.isNotBlank(),
                        uploading = item.isUploading,
                        onDragStart = {
                            draggingImageIndex = index
                            imageDragOffset = Offset.Zero
                        },
                        onDrag = { delta ->
                            if (draggingImageIndex == index) imageDragOffset += delta
                        },
                        onDragEnd = {
                            val from = draggingImageIndex
                            if (from != null) {
                                // Worked example at density 1: slot is 68px. An offset of (140,
                                // 70) gives dx 2 and dy 1, so with 5 columns, from 1 goes to 1+2+5
                                // = 8, which is then clamped to lastIndex.
                                val slot = cellPx + gapPx
                                val dx = (imageDragOffset.x / slot).roundToInt()
                                val dy = (imageDragOffset.y / slot).roundToInt()
                                val to = (from + dx + dy * columns).coerceIn(0, images.lastIndex)
                                // The move is reported only when the index actually changes. The
                                // state below is reset either way, so the cell snaps back and then
                                // takes its new slot once the caller reorders the list.
                                if (from != to) onMoveImage(from, to)
                                draggingImageIndex = null
                                imageDragOffset = Offset.Zero
                            }
                        },
                        onRemove = { onRemoveImage(index) },
                        onContentClick = { onPreviewImage(index) },
                        clickable = item.displaySource() != null,
                    ) {
                        // Crop fills the square cell without letterboxing.
                        MediaAsyncImage(
                            request = preview,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // Video cells use the same drag and drop math as images, but with their own state
                // and clamped to videos.lastIndex. They open a preview only when displayUrl is
                // non-blank.
                videos.forEachIndexed { index, item ->
                    PublishUploadImageCell(
                        isDragging = draggingVideoIndex == index,
                        dragOffset = if (draggingVideoIndex == index) videoDragOffset else Offset.Zero,
                        draggable = item.remoteUrl.isNotBlank(),
                        uploading = item.isUploading,
                        onDragStart = {
                            draggingVideoIndex = index
                            videoDragOffset = Offset.Zero
                        },
                        onDrag = { delta ->
                            if (draggingVideoIndex == index) videoDragOffset += delta
                        },
                        onDragEnd = {
                            val from = draggingVideoIndex
                            if (from != null) {
                                val slot = cellPx + gapPx
                                val dx = (videoDragOffset.x / slot).roundToInt()
                                val dy = (videoDragOffset.y / slot).roundToInt()
                                val to = (from + dx + dy * columns).coerceIn(0, videos.lastIndex)
                                if (from != to) onMoveVideo(from, to)
                                draggingVideoIndex = null
                                videoDragOffset = Offset.Zero
                            }
                        },
                        onRemove = { onRemoveVideo(index) },
                        onContentClick = { onPreviewVideo(index) },
                        clickable = item.displayUrl().isNotBlank(),
                    ) {
                        val coverUrl = item.coverDisplayUrl()
                        // The cover is preferred, with the video's own url as the fallback. If
                        // both are blank, the cell shows only its border, the remove button and
                        // any spinner.
                        val previewUrl = coverUrl.ifBlank { item.displayUrl() }
                        if (previewUrl.isNotBlank()) {
                            MediaCover(
                                url = previewUrl,
                                modifier = Modifier.fillMaxSize(),
                                showPlayBadge = true,
                                compact = true,
                                allowImage = coverUrl.isBlank(),
                                isVideo = coverUrl.isNotBlank(),
                            )
                        }
                    }
                }
                // Add tiles use the default loading and enabled values, so they are always
                // clickable while shown.
                if (canAddImage) {
                    UploadAddBox(
                        label = imageAddLabel,
                        color = addColor,
                        onClick = onPickImages,
                    )
                }
                if (canAddVideo) {
                    UploadAddBox(
                        label = videoAddLabel,
                        color = addColor,
                        onClick = onPickVideo,
                    )
                }
            }
        }
    }
}

/**
 * Opens the fullscreen image viewer over only the images that have a display source, and composes
 * nothing if none do.
 */
@Composable
fun PublishUploadImagePreview(
    images: List<PublishImageItem>,
    startIndex: Int,
    onClose: () -> Unit,
    onDelete: (Int) -> Unit,
) {
    // Indices into images of the items that have something to show
    val validIndices = remember(images) {
        images.mapIndexedNotNull { i, item -> if (item.displaySource() == null) null else i }
    }
    if (validIndices.isEmpty()) return
    val urls = validIndices.map { i ->
        val source = images[i].displaySource()!!
        when (source) {
            is String -> resolveMediaUrl(source).ifBlank { source }
            else -> source.toString()
        }
    }
    // Maps the original index to a viewer page. For example, if item 1 has no source, validIndices
    // is [0, 2, 3]: startIndex 2 opens page 1, while startIndex 1 is not found, gives -1, and
    // opens page 0.
    val validStart = validIndices.indexOf(startIndex).coerceAtLeast(0)
    val context = LocalContext.current
    ImageFullscreenPreview(
        urls = urls,
        initialIndex = validStart,
        onClose = onClose,
        context = context,
        onDelete = { previewIndex -> onDelete(validIndices[previewIndex]) },
    )
}

/**
 * Does the same for videos: only items with a non-blank displayUrl become viewer pages, and page
 * and list indices are mapped the same way.
 */
@Composable
fun PublishUploadVideoPreview(
    videos: List<PublishVideoItem>,
    startIndex: Int,
    onClose: () -> Unit,
    onDelete: (Int) -> Unit,
) {
    // Indices into videos of the items that have a playable url
    val validIndices = remember(videos) {
        videos.mapIndexedNotNull { i, item -> if (item.displayUrl().isBlank()) null else i }
    }
    if (validIndices.isEmpty()) return
    val items = remember(videos, validIndices) {
        validIndices.map { i ->
            DetailMediaPreviewItem.Video(
                url = videos[i].displayUrl(),
                poster = videos[i].coverDisplayUrl().ifBlank { null },
            )
        }
    }
    val validStart = validIndices.indexOf(startIndex).coerceAtLeast(0)
    val context = LocalContext.current
    MediaFullscreenPreview(
        pages = items,
        initialPage = validStart,
        onClose = onClose,
        context = context,
        onDelete = { previewIndex -> onDelete(validIndices[previewIndex]) },
    )
}

/**
 * Wraps a thumbnail with drag handling. While dragged, it is drawn above its neighbours and
 * shifted by dragOffset, without leaving its FlowRow slot.
 */
@Composable
private fun PublishUploadImageCell(
    draggable: Boolean,
    clickable: Boolean = draggable,
    uploading: Boolean = false,
    isDragging: Boolean,
    dragOffset: Offset,
    onDragStart: () -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    onRemove: () -> Unit,
    onContentClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The gesture below outlives recompositions, so it reads the latest callbacks, which see the
    // current list and columns.
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    Box(
        modifier = Modifier
            .zIndex(if (isDragging) 1f else 0f)
            .offset {
                IntOffset(
                    dragOffset.x.roundToInt(),
                    dragOffset.y.roundToInt(),
                )
            }
            .then(
                if (draggable) {
                    // The gesture detector is attached only for draggable cells, so non-draggable
                    // cells get no drag handling at all.
                    Modifier.pointerInput(Unit) {
                        // Requiring a long press lets a quick tap reach the content's tap handler.
                        // Consuming each change keeps outer handlers from acting on the same
                        // movement. A cancelled drag goes through onDragEnd, so it ends and
                        // applies a move just like a finished one.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { currentOnDragStart() },
                            onDrag = { change, delta ->
                                change.consume()
                                currentOnDrag(delta)
                            },
                            onDragEnd = { currentOnDragEnd() },
                            onDragCancel = { currentOnDragEnd() },
                        )
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        UploadPreviewBox(
            onRemove = onRemove,
            onContentClick = if (clickable) onContentClick else null,
            uploading = uploading,
            content = content,
        )
    }
}

/**
 * A 61dp rounded square with three layers in drawing order: the content, a dim scrim with a
 * spinner while uploading, and the remove button, which is drawn last so it sits above the scrim.
 */
@Composable
private fun UploadPreviewBox(
    onRemove: () -> Unit,
    onContentClick: (() -> Unit)? = null,
    uploading: Boolean = false,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(61.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(1.dp, Color(0xFFE7E7E7), RoundedCornerShape(5.dp)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (onContentClick != null) {
                        Modifier.pointerInput(Unit) {
                            detectTapGestures(onTap = { onContentClick() })
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            content()
        }
        if (uploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }
        // The remove button stays clickable even while the item is uploading.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(2.dp)
                .size(15.dp)
                .clip(CircleShape)
                .background(Color(0xFFFF5B63))
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Text("×", color = Color.White, fontSize = 12.sp, lineHeight = 12.sp)
        }
    }
}

/**
 * An add tile. While loading, it shows a spinner in the given colour instead of the label, and
 * clicks are disabled; clicks are also disabled when enabled is false.
 */
@Composable
private fun UploadAddBox(
    label: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    color: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(61.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(UploadAddBg)
            .border(1.dp, UploadDash, RoundedCornerShape(5.dp))
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(5.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = color,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                label,
                color = Color(0xFF777777),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
        }
    }
}
