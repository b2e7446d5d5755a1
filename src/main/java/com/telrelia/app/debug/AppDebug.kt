package com.telrelia.app.debug

/**
 * 内部试用版标记。当前构建始终为 false。
 */
val isInternalBuild: Boolean
    get() = false
