/*
 * Identifies the picker's active tab. Because it is internal, it is visible only inside this
 * module.
 */
package com.telrelia.app.ui.media

/** 选择器标签页：相册、拍照、录像。 */
internal enum class PickerTab {
    Album,
    Photo,
    VideoRecord,
}
