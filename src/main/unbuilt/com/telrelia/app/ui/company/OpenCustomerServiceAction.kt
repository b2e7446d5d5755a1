/*
 * Resolves the customer service target and passes it to CustomerServiceHelper.apply, which may
 * open a link through onOpenLink; any exception from resolve is swallowed.
 */
package com.telrelia.app.ui.company

import android.content.Context
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.CustomerServiceHelper

internal fun openCustomerService(context: Context, onOpenLink: (String) -> Unit) {
    // Falls back to WeChat when the customer service target cannot be resolved
    val result = runCatching { CustomerServiceHelper.resolve() }.getOrElse { CustomerServiceHelper.OpenResult.OpenWeChat }
    // A non-null result from apply is shown as a toast, while null shows nothing.
    CustomerServiceHelper.apply(context, result, onOpenLink)?.let { AppToast.show(it) }
}
