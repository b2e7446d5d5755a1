/*
 * Pays an order string with Alipay's app-pay SDK. pay runs the SDK's blocking payV2 on the IO
 * dispatcher and turns its resultStatus into a PayResult: 9000 is paid, 8000 and 6004 are still
 * being confirmed and count as handed over (the caller then asks the server), 6001 is a
 * cancellation, and any other status is a failure carrying its code.
 */
package com.telrelia.app.util

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AlipayPayHelper {

    data class PayResult(val ok: Boolean, val errorMessage: String? = null)

    /** 支付宝 SDK 需要宿主 Activity；找不到时返回 null。 */
    fun findActivity(context: Context): Activity? = context.findComponentActivity()

    suspend fun pay(activity: Activity, orderString: String): PayResult {
        val result = withContext(Dispatchers.IO) {
            runCatching { PayTask(activity).payV2(orderString, true) }.getOrNull()
        } ?: return PayResult(false, "无法打开支付宝")
        return when (val status = result["resultStatus"].orEmpty()) {
            "9000", "8000", "6004" -> PayResult(true)
            "6001" -> PayResult(false, "已取消支付")
            else -> PayResult(false, "支付失败($status)")
        }
    }
}
