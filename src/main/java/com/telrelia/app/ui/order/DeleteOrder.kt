/*
 * Deletes an order through the repository, then shows a toast and calls onBack on success, or a
 * friendly error toast on failure.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast

/** 删除订单；成功后反馈并返回。 */
suspend fun deleteOrder(repo: OrderRepository, orderNo: Long, onBack: () -> Unit, acting: MutableState<Boolean>) {
    // runCatching keeps a failed delete from reaching the caller.
    runCatching { repo.delete(orderNo) }
        .onSuccess { AppToast.show("已删除"); onBack() }
        .onFailure { AppToast.show(repo.friendlyError(it, "删除失败")) }
    // Reset after either outcome, and after onBack on success.
    acting.value = false
}
