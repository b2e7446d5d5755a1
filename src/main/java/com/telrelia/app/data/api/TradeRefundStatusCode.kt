/*
 * Named integer constants for refund status codes 0 to 7, one distinct value per state.
 */
package com.telrelia.app.data.api

object TradeRefundStatusCode {
    const val WAIT_SELLER = 0
    const val SELLER_REJECTED = 1
    const val PLATFORM_HANDLING = 2
    const val SUCCEEDED = 3
    const val CLOSED = 4
    const val WAIT_PLATFORM = 5
    const val WAIT_SELLER_CONFIRM_RETURN = 6
    const val WAIT_BUYER_AFTER_REJECT_RETURN = 7
}
