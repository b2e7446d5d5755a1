/*
 * Models a media grid cell as either an indexed image or a video with an optional poster.
 */
package com.telrelia.app.ui.company

/**
 * 媒体网格单元：图片或视频。
 */
sealed interface CompanyMediaCell {
    /** @property index 图片下标。 */
    data class Image(val url: String, val index: Int) : CompanyMediaCell

    data class Video(val url: String, val poster: String = "") : CompanyMediaCell
}
