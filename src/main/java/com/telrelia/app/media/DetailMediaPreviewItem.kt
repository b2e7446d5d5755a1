/*
 * A closed set of preview kinds, so a when over it can be exhaustive.
 */
package com.telrelia.app.media

/**
 * 详情页的媒体预览项：图片保留 display/preview 两档 URL，视频带可选封面。
 */
sealed class DetailMediaPreviewItem {
    data class Image(
        val display: String,
        val preview: String,
    ) : DetailMediaPreviewItem()

    /**
     * A null poster means the video has no cover.
     */
    data class Video(
        val url: String,
        val poster: String? = null,
    ) : DetailMediaPreviewItem()
}
