/*
 * Renders one row of the message list at a given index. It looks up the item, builds remembered
 * tap and link handlers for it, and passes them to NotificationMessageRow. The class holds the
 * list and every navigation callback.
 */
package com.telrelia.app.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telrelia.app.data.api.MessageItem

internal class MessageItemContent(
    private val items: List<MessageItem>,
    private val vm: MessageCenterViewModel,
    private val onOpenInfo: (Int) -> Unit,
    private val onOpenCompany: (Int) -> Unit,
    private val onOpenFeedback: (Long) -> Unit,
    private val onOpenOrder: (Long) -> Unit,
    private val onOpenRefundDetail: (Long, Long) -> Unit,
    private val onOpenPublish: () -> Unit,
    private val onOpenProtocol: (Int) -> Unit,
    private val onOpenCustomerService: () -> Unit,
    private val onOpenCompanyInvite: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within the bounds of items, or the lookup throws.
        val item = items[i]
        // Keyed on vm and item, so the same action object is reused across recompositions until
        // either changes.
        val openMsg = remember(vm, item) { OpenMessageAction(vm, item) }
        // Every callback is a key, so replacing any one rebuilds the handler; otherwise links
        // would keep calling stale navigation lambdas.
        val openLink = remember(
            vm,
            item,
            onOpenInfo,
            onOpenCompany,
            onOpenFeedback,
            onOpenOrder,
            onOpenRefundDetail,
            onOpenPublish,
            onOpenProtocol,
            onOpenCustomerService,
            onOpenCompanyInvite,
        ) {
            // onOpenRefundDetail is passed last to match the handler's constructor order, which
            // differs from this class's.
            MessageLinkHandler(
                vm,
                item,
                onOpenInfo,
                onOpenCompany,
                onOpenFeedback,
                onOpenOrder,
                onOpenPublish,
                onOpenProtocol,
                onOpenCustomerService,
                onOpenCompanyInvite,
                onOpenRefundDetail,
            )
        }
        NotificationMessageRow(item, openMsg, openLink)
    }
}

/**
 * One row of the message center list, drawn through [MessageItemContent]. The screen passes the
 * link callbacks in MessageItemContent's order: info, company, feedback, order, refund detail,
 * publish, protocol, customer service, company invite.
 */
@Composable
internal fun LazyItemScope.MessageItemRow(
    item: MessageItem,
    model: MessageCenterViewModel,
    onOpenInfo: (Int) -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenFeedback: (Long) -> Unit,
    onOpenOrder: (Long) -> Unit,
    onOpenRefundDetail: (Long, Long) -> Unit,
    onOpenPublish: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
    onOpenCustomerService: () -> Unit,
    onOpenCompanyInvite: (Long) -> Unit,
) {
    val content = remember(
        item, model, onOpenInfo, onOpenCompany, onOpenFeedback, onOpenOrder, onOpenRefundDetail,
        onOpenPublish, onOpenProtocol, onOpenCustomerService, onOpenCompanyInvite,
    ) {
        MessageItemContent(
            listOf(item), model, onOpenInfo, onOpenCompany, onOpenFeedback, onOpenOrder, onOpenRefundDetail,
            onOpenPublish, onOpenProtocol, onOpenCustomerService, onOpenCompanyInvite,
        )
    }
    content(this, 0)
}
