/*
 * Resolves the customer-service target, passes it to CustomerServiceHelper.apply with the link
 * callback, and shows any message apply returns as a toast.
 */
package com.telrelia.app.ui.company

import android.content.Context
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.CustomerServiceHelper

/**
 * 打开客服入口：解析失败时回退为打开微信；[CustomerServiceHelper.apply] 返回提示文案时弹 toast。
 */
internal fun openCustomerService(context: Context, onOpenLink: (String) -> Unit) {
    // Any exception thrown by resolve is dropped and replaced by OpenWeChat.
    val result = runCatching { CustomerServiceHelper.resolve() }
        .getOrDefault(CustomerServiceHelper.OpenResult.OpenWeChat)
    val toast = CustomerServiceHelper.apply(context, result, onOpenLink)
    if (toast != null) AppToast.show(toast)
}
