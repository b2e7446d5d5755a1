/*
 * Builds the refund claim a viewer sees from a TradeOrderData, and holds the state and result
 * records used to edit rights, compose a dispute and send goods back. refundMyClaim first finds
 * the matching refund item and the intervention facts. Order-level fields come before that item's
 * fields. The viewer's role then picks the reason and image sources, and the packed reason is
 * parsed into display text and media URLs. RefundRightsEditState derives its quantity totals from
 * its items only when the refund type selects items.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundItem
import com.telrelia.app.data.api.TradeRefundTimelineItem

// Builds the refund claim shown to the user: it picks the matching refund,
// the "rights" timeline entry, the reason and images for the viewer's role, and the
// payable amount.
private fun refundMyClaim(order: TradeOrderData): RefundMyClaim {
    // When order.refund_id is 0 this takes the first refund whatever its id; otherwise it takes
    // the refund with that id, or null if none matches.
    val rightsItem = order.refunds.firstOrNull {
        order.refund_id == 0L || it.refund_id == order.refund_id
    }
    val rightsEntry = order.refund_timeline.firstOrNull { it.type.equals("rights", ignoreCase = true) }
    val editedRightsContent = rightsEntry?.content?.trim().orEmpty()
    val editedRightsImages = rightsEntry?.images
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        .orEmpty()
    // The order's intervener wins over the refund item's, and any non-positive value becomes 0.
    val intervenedBy = when {
        order.refund_intervened_by > 0 -> order.refund_intervened_by
        (rightsItem?.intervened_by ?: 0) > 0 -> rightsItem?.intervened_by ?: 0
        else -> 0
    }
    val intervenedAt = order.refund_intervened_at?.takeIf { it.isNotBlank() }
        ?: rightsItem?.intervened_at?.takeIf { it.isNotBlank() }
    // An intervention time alone is enough, so intervenedBy 0 with a non-blank time still counts
    // as intervened.
    val intervened = intervenedBy == 1 || intervenedBy == 2 || !intervenedAt.isNullOrBlank() || intervenedBy > 0
    val currentRole = order.my_role
    // A buyer is also treated as the editor when an intervention happened but no intervener was
    // recorded.
    val effectiveEditedByCurrentRole = when (currentRole) {
        "buyer" -> intervenedBy == 1 || (intervened && intervenedBy == 0)
        "seller" -> intervenedBy == 2
        else -> false
    }
    // Every branch falls back from the order field to the refund item field when blank, so the
    // result is empty only if all sources are blank.
    val packedReason = if (effectiveEditedByCurrentRole) {
        editedRightsContent.ifBlank { order.refund_intervene_reason.trim() }
            .ifBlank { rightsItem?.intervene_reason?.trim().orEmpty() }
    } else if (order.my_role == "seller") {
        order.reject_reason.trim()
            .ifBlank {
                rightsItem?.reject_reason?.trim().orEmpty()
            }
    } else {
        order.refund_reason.trim().ifBlank { rightsItem?.reason?.trim().orEmpty() }
    }
    val parsedPackedReason = packedReason.takeIf { it.isNotBlank() }?.let { parsePackedRefundReason(it) }
    // If parsing gives blank display text, the raw packed reason is shown instead.
    val description = parsedPackedReason?.displayText
        ?.let { text -> text.ifBlank { packedReason } }
        ?.trim()
        .orEmpty()
    // Images are trimmed, blanks are dropped and duplicates removed after the source is chosen,
    // keeping first-seen order.
    val images = (
        if (effectiveEditedByCurrentRole) {
            editedRightsImages
                .ifEmpty { parsedPackedReason?.mediaUrls.orEmpty() }
        } else {
            when {
                order.my_role == "seller" -> {
                    order.reject_images
                        .ifEmpty { rightsItem?.reject_images.orEmpty() }
                }
                else -> {
                    order.refund_images
                        .ifEmpty { parsedPackedReason?.mediaUrls.orEmpty() }
                        .ifEmpty { rightsItem?.images.orEmpty() }
                }
            }
        }
        ).map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

    // Sellers get a null amountText, while other roles get "" when there is nothing to refund.
    if (order.my_role == "seller") {
        return RefundMyClaim(description = description, amountText = null, images = images)
    }
    val amount = refundPayableAmount(order)
    val amountText = if (amount > 0) "退款 ¥${formatOrderMoney(amount)}" else ""
    return RefundMyClaim(description = description, amountText = amountText, images = images)
}

data class RefundRightsEditState(
    val reason: String,
    val description: String = reason,
    val amount: Double = 0.0,
    val maxAmount: Double = 0.0,
    val refundType: Int = 1,
    val quantity: Int = 0,
    val maxQuantity: Int = 0,
    val refundItems: List<RefundRightsItemState> = emptyList(),
    val mustLeaveApplicant: Boolean = false,
    val disputeReason: String = "",
    val images: List<String> = emptyList(),
    val maxImageCount: Int = 2
) {
    val isItemSelectable: Boolean get() = refundType == 2

    /**
     * Quantity totals apply only when refundType is 2; any other type yields 0.
     */
    val selectedQuantity: Int get() = if (isItemSelectable) refundItems.sumOf { it.quantity } else 0

    val maxAllowedQuantity: Int get() = if (isItemSelectable) refundItems.sumOf { item -> item.maxQuantity } else 0
    /**
     * Clamps the limit to 1..2, so 0 becomes 1 and 5 becomes 2.
     */
    val maxAllowedImageCount: Int get() = maxImageCount.coerceIn(1, 2)
}

data class RefundRightsItemState(
    val orderItemIndex: Int,
    val name: String,
    val subtitle: String? = null,
    val skuId: Int = 0,
    val quantity: Int = 0,
    val maxQuantity: Int = 0,
    val checked: Boolean = false,
    val settlementPrice: Double? = null
)

private data class RefundMyClaim(
    val description: String,
    val amountText: String? = null,
    val images: List<String>
)

private data class RefundDisputeComposerResult(
    val description: String,
    val selectedQuantity: Int,
    val selectedAmount: Double,
    val refundItems: List<RefundRightsItemSpecifierResult>,
    val images: List<String>
)

private data class RefundSellerSendbackComposerResult(
    val company: String,
    val trackingNo: String,
    val remark: String,
    val mustLeaveApplicant: Boolean
)
