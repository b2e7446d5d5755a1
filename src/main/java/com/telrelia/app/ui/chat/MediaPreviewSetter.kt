/*
 * Replaces the preview state with a list of exactly one media item built from a single URL.
 */
package com.telrelia.app.ui.chat

import androidx.compose.runtime.MutableState
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.resolveMediaUrl

/** 本地 content:// 与 file:// 地址原样使用，其余先解析为完整地址，再设为图片或视频预览。 */
internal class MediaPreviewSetter(private val state: MutableState<List<DetailMediaPreviewItem>>) : (String, Boolean) -> Unit {
    override fun invoke(url: String, isVideo: Boolean) {
        val full = when {
            url.startsWith("content://") || url.startsWith("file://") -> url
            else -> resolveMediaUrl(url)
        }
        state.value = when {
            // The image entry receives the same full address for both of its arguments.
            isVideo -> listOf(DetailMediaPreviewItem.Video(full))
            else -> listOf(DetailMediaPreviewItem.Image(full, full))
        }
    }
}
