/*
 * Routes a tapped link inside a message to the matching navigation callback, after first passing
 * the message to the view model's openMessage. The link's type string picks the callback, and its
 * id string is parsed into the number type that callback takes.
 */
package com.telrelia.app.ui.message

import com.telrelia.app.data.api.MessageItem
import com.telrelia.app.util.ContentDeepLinks

internal class MessageLinkHandler(
    private val vm: MessageCenterViewModel,
    private val item: MessageItem,
    private val onOpenInfo: (Int) -> Unit,
    private val onOpenCompany: (Int) -> Unit,
    private val onOpenFeedback: (Long) -> Unit,
    private val onOpenOrder: (Long) -> Unit,
    private val onOpenPublish: () -> Unit,
    private val onOpenProtocol: (Int) -> Unit,
    private val onOpenCustomerService: () -> Unit,
    private val onOpenCompanyInvite: (Long) -> Unit,
    private val onOpenRefundDetail: (Long, Long) -> Unit,
) : (MessageContentLink) -> Unit {
    override fun invoke(link: MessageContentLink) {
        // Runs for every link, including unknown types, before any navigation.
        vm.openMessage(item)
        // Ids that fail to parse are dropped silently. The order and company_invite cases also
        // need a positive value, so "0" or "-3" navigate nowhere. Refund ids go through
        // parseRefundLinkId, whose result is split into an order id and a refund id. Unmatched
        // types do nothing beyond openMessage.
        when (link.type) {
            "info" -> link.id.toIntOrNull()?.let { onOpenInfo(it) }
            "company" -> link.id.toIntOrNull()?.let { onOpenCompany(it) }
            "feedback" -> link.id.toLongOrNull()?.let { onOpenFeedback(it) }
            "order" -> link.id.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.let { onOpenOrder(it) }
            "refund" -> ContentDeepLinks.parseRefundLinkId(link.id)?.let { (oid, rid) ->
                onOpenRefundDetail(oid, rid)
            }
            "publish" -> onOpenPublish()
            "protocol" -> link.id.toIntOrNull()?.let { onOpenProtocol(it) }
            "customer_service" -> onOpenCustomerService()
            "company_invite" -> link.id.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.let { onOpenCompanyInvite(it) }
        }
    }
}
