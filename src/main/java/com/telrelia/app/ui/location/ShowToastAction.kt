/*
 * Stateless singleton callback that shows any message as an app toast.
 */
package com.telrelia.app.ui.location

import com.telrelia.app.ui.components.AppToast

internal object ShowToastAction : (String) -> Unit {
    override fun invoke(message: String) {
        AppToast.show(message)
    }
}
