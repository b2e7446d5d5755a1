/*
 * Runs mockPay for an order, shows the outcome as a toast, and calls onPaid only when the call
 * returns true.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast

private suspend fun mockPayAndReport(
    repo: OrderRepository,
    context: Context,
    orderNo: Long,
    onPaid: (Long) -> Unit,
    channel: MutableState<String>,
    paying: MutableState<Boolean>,
) {
    val r =
        runCatching {
            mockPay(repo, orderNo)
        }.onFailure { e ->
            AppToast.show(repo.friendlyError(e, "支付失败"))
        }
    if (r.getOrNull() == true) {
        AppToast.show("支付成功，货款已由渠道冻结托管")
        onPaid(orderNo)
    }
    // Reached on success, on a false result and after a caught failure, so the paying flag is
    // cleared in each case.
    paying.value = false
}
