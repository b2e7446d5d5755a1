/*
 * Refreshes unread messages, order counts and companies in sequence; a failed unread-count refresh
 * is swallowed, so the other two still run.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.repository.MessageRepository

/** 刷新未读消息数（失败忽略）、订单数量与我的企业列表 */
internal suspend fun refreshCounts(vm: MineViewModel) {
    runCatching { MessageRepository().refreshUnreadCount(true) }
    vm.refreshOrderCounts()
    vm.refreshMyCompanies(true)
}
