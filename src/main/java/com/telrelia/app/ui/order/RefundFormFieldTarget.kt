/*
 * Five constants naming the refund form field that an action targets.
 */
package com.telrelia.app.ui.order

internal enum class RefundFormFieldTarget { GOODS_STATUS, REFUND_REASON, OTHER_REASON, AMOUNT, DESCRIPTION }
