/*
 * Keeps the current Coil load for a view so it can be cancelled later.
 */
package com.telrelia.app.ui.components

import coil.request.Disposable
import coil.request.ImageRequest

/**
 * 保存图片加载的 Coil 请求及其 [Disposable]；[dispose] 取消加载并清空两者。
 */
internal class ImageViewLoadBinding(
    var request: ImageRequest? = null,
    var disposable: Disposable? = null,
) {
    fun dispose() {
        disposable?.dispose()
        // Nulling after disposing makes a second dispose call do nothing.
        disposable = null
        request = null
    }
}
