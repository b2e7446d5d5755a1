/*
 * Draws single media entries for a detail page and adds thin helpers that read or assign Compose
 * state holders. The media block picks its layout by item kind: a video gets a fixed 16:9 clipped
 * box with a cover, and an image gets a width-fitted image. Both kinds pass their list index to
 * the caller's preview callback. The helpers only touch `value` or `intValue`, so reads made
 * during composition subscribe to changes and writes trigger recomposition.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.WidthFixImage
import com.telrelia.app.ui.search.SearchCategory

// One media entry of the detail page: a 16:9 video cover or a full-width image, both opening the preview.
@Composable
private fun DetailMediaItemBlock(
    index: Int,
    item: DetailMediaPreviewItem,
    onPreviewClick: (Int) -> Unit,
) {
    val isVideo = item is DetailMediaPreviewItem.Video
    // The spacer comes before the item, so even the first entry gets a gap: 12dp for a video and
    // 8dp for an image.
    Spacer(modifier = Modifier.height(if (isVideo) 12.dp else 8.dp))
    when (item) {
        is DetailMediaPreviewItem.Video -> {
            // Padding comes before aspectRatio, so the height follows the inner width. For
            // example, 392dp wide minus 32dp of padding gives a 360dp by 202.5dp box. Clip comes
            // before clickable, so the ripple keeps the rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onPreviewClick(index) },
                contentAlignment = Alignment.TopStart,
            ) {
                val video = item as DetailMediaPreviewItem.Video
                // A null poster falls back to the video URL. A blank, non-null poster is still
                // used as the URL, while the overlay flag below treats it as missing.
                val displayUrl = video.poster ?: video.url
                MediaCover(
                    imageUrl = displayUrl,
                    modifier = Modifier.fillMaxSize(),
                    showVideoPlayOverlay = video.poster.isNullOrBlank(),
                    showPlayIcon = true,
                )
            }
        }
        is DetailMediaPreviewItem.Image -> {
            // The clickable area excludes the 16dp side padding, because padding is applied first.
            WidthFixImage(
                url = (item as DetailMediaPreviewItem.Image).display,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clickable { onPreviewClick(index) },
            )
        }
    }
}

// Readers and writers for the detail screen's state holders.
fun readDetailUiState(state: State<DetailUiState>): DetailUiState = state.value

private fun readMockUserProfile(
    state: State<MockUserProfile>
): MockUserProfile = state.value

private fun writeSearchCategory(
    state: MutableState<SearchCategory>,
    value: SearchCategory,
) {
    state.value = value
}

private fun readDetailTitle(state: State<String?>): String? = state.value

fun writeDialContactTarget(
    state: MutableState<DialContactTarget?>,
    value: DialContactTarget?,
) {
    // Passing null clears the target.
    state.value = value
}

private fun readDetailFlag(state: State<Boolean>): Boolean = state.value

private fun readSavedAccounts(state: State<List<SavedAccount>>): List<SavedAccount> =
    state.value

private fun readDetailSubtitle(state: State<String?>): String? = state.value

private fun readDetailFlagSecond(state: State<Boolean>): Boolean = state.value

private fun writeDetailText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun writeDetailIndex(
    state: MutableIntState,
    value: Int,
) {
    // `intValue` writes the primitive int without boxing it.
    state.intValue = value
}
