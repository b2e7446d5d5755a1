/*
 * Empty dispose result for effects that have nothing to release.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.DisposableEffectResult

/** 离开组合时无需清理的 DisposableEffect 结果 */
class MineScreenDisposeResult : DisposableEffectResult {
    override fun dispose() {}
}
