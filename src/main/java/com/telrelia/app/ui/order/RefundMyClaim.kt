/*
 * hasContent is true when the reason, the amount text or the images are non-empty, and blank
 * strings count as empty.
 */
package com.telrelia.app.ui.order

/** 当前用户看到的「我的申请」明细。 */
internal data class RefundMyClaim(
    val reason: String = "",
    val amountText: String = "",
    val images: List<String> = emptyList(),
) {
    val hasContent: Boolean
        get() = reason.isNotBlank() || amountText.isNotBlank() || images.isNotEmpty()
}
