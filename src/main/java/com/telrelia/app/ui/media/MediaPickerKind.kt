/*
 * Controls which media types the picker offers; All covers images and videos together.
 */
package com.telrelia.app.ui.media

/** 选择器内容类型：图片、视频或全部。 */
enum class MediaPickerKind {
    Image,
    Video,
    All,
}
