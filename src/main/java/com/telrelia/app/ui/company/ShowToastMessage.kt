/*
 * Singleton callback that shows a message through AppToast; it is passed as the handler for
 * favorite-toggle messages.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.ui.components.AppToast

/** Toast 回调：显示收藏操作返回的提示 */
internal object ShowToastMessage : (String) -> Unit {
    override fun invoke(message: String) {
        AppToast.show(message)
    }
}
