/*
 * Data holders of the refund detail's claim composers that nothing on the built page uses: a second
 * RefundMyClaim (the page uses RefundMyClaim.kt) and the dispute and send-back composer results.
 */
package com.telrelia.app.ui.order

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
