/*
 * Callers use this to choose between capturing new media and picking existing media.
 */
package com.telrelia.app.ui.media

/** 媒体选择器的入口：相机或相册。 */
enum class MediaPickSource {
    Camera,
    Album,
}
