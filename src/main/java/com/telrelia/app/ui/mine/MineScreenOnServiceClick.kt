/*
 * Opens customer service from the mine screen and surfaces any failure as a toast.
 */
package com.telrelia.app.ui.mine

import android.content.Context
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.CustomerServiceHelper

// 在线客服入口：解析打开方式（解析失败时回退到微信），由 CustomerServiceHelper.apply 执行，
// 返回的错误信息通过 AppToast 提示。
internal suspend fun openCustomerService(
    context: Context,
    onOpenLink: (String) -> Unit,
) {
    // Any exception from resolve is replaced by the WeChat result, so apply always gets a value.
    val result = runCatching { CustomerServiceHelper.resolve() }
        .getOrElse { CustomerServiceHelper.OpenResult.OpenWeChat }
    val error = CustomerServiceHelper.apply(context, result, onOpenLink)
    // A non-null return is shown to the user as message text.
    if (error != null) AppToast.show(error)
}
