/*
 * Wraps the order, payment, refund and region endpoints of ApiClient as suspend functions that
 * return the unwrapped response data. Each method first normalizes its inputs: it trims
 * idempotency keys and keywords, and turns non-positive ids into null. It then calls the matching
 * api.service endpoint and passes the response to api.unwrap. Refund-changing calls and
 * refundDetail send their result through rememberRefundDetail, so RefundDetailCache keeps the
 * latest refund snapshot keyed by refund id. Region lists go through RegionListCache. Callers can
 * turn a caught failure into display text with friendlyError. The only state held here is the api
 * reference.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.ChatWantResult
import com.telrelia.app.data.api.IndexInformationBlock
import com.telrelia.app.data.api.RefundStaleHint
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.data.api.TradeOrderConfirmBody
import com.telrelia.app.data.api.TradeOrderCountsData
import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeOrderListData
import com.telrelia.app.data.api.TradeOrderPayBody
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.data.api.TradeOrderRefundBody
import com.telrelia.app.data.api.TradeOrderRefundCancelBody
import com.telrelia.app.data.api.TradeOrderRefundConfirmReturnBody
import com.telrelia.app.data.api.TradeOrderRefundDecideBody
import com.telrelia.app.data.api.TradeOrderRefundEvidenceBody
import com.telrelia.app.data.api.TradeOrderRefundInterveneBody
import com.telrelia.app.data.api.TradeOrderRefundOptionsData
import com.telrelia.app.data.api.TradeOrderRefundRejectReturnBody
import com.telrelia.app.data.api.TradeOrderShipBody
import com.telrelia.app.data.api.TradePayPrepareData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.data.api.UserBillListData
import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.cache.RefundDetailCache
import com.telrelia.app.data.cache.RegionListCache
import java.util.UUID

/**
 * The default argument reaches the app singleton's ApiClient, so the application instance must
 * exist before the repository is built unless a client is passed in.
 */
@Suppress("TooManyFunctions")
class OrderRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient
) {

    /**
     * Stores the snapshot only when it carries a positive refund_id, so order data with refund_id
     * 0 leaves the cache untouched. It returns its argument unchanged, which lets callers wrap an
     * unwrap call inline.
     */
    private fun rememberRefundDetail(data: TradeOrderData): TradeOrderData {
        if (data.refund_id > 0L) RefundDetailCache.put(data.refund_id, data)
        return data
    }

    /**
     * A zero or negative conversationId or peerUserId is sent as null rather than as a number. For
     * example, conversationId 0 becomes null, while 42 stays 42.
     */
    suspend fun prepare(
        infoId: Int,
        conversationId: Long = 0L,
        peerUserId: Int = 0
    ): TradeOrderPrepareData =
        api.unwrap(
            api.service.orderPrepare(
                infoId = infoId,
                conversationId = conversationId.takeIf { it > 0 },
                peerUserId = peerUserId.takeIf { it > 0 }
            )
        )

    /**
     * The key is trimmed, so " k1 " and "k1" send the same idempotency key.
     */
    suspend fun create(body: TradeOrderCreateBody, idempotencyKey: String): TradeOrderData =
        api.unwrap(api.service.orderCreate(body, idempotencyKey.trim()))

    /**
     * A blank keyword such as "   " is trimmed to empty and sent as null. A beforeId of 0 or less
     * is also sent as null, the same as passing no cursor. pageSize is forwarded unchecked.
     */
    suspend fun list(
        role: String? = null,
        status: String? = null,
        keyword: String? = null,
        beforeId: Long? = null,
        pageSize: Int = 20
    ): TradeOrderListData =
        api.unwrap(
            api.service.orderList(
                role = role,
                status = status,
                keyword = keyword?.trim()?.takeIf { it.isNotBlank() },
                beforeId = beforeId?.takeIf { it > 0 },
                pageSize = pageSize
            )
        )

    suspend fun counts(): TradeOrderCountsData =
        api.unwrap(api.service.orderCounts())

    /**
     * Unlike list, beforeId is forwarded as given, so 0 is sent as 0 rather than null.
     */
    suspend fun bills(
        direction: String? = null,
        beforeId: Long? = null,
        pageSize: Int = 20
    ): UserBillListData =
        api.unwrap(
            api.service.orderBills(
                direction = direction,
                beforeId = beforeId,
                pageSize = pageSize
            )
        )

    suspend fun detail(orderNo: Long): TradeOrderData =
        api.unwrap(api.service.orderDetail(orderNo))

    /**
     * Returns only the list field of the unwrapped wrapper and drops any other fields it has.
     */
    suspend fun listRefunds(orderNo: Long): List<TradeRefundListItem> =
        api.unwrap(api.service.orderRefunds(orderNo)).list

    suspend fun contactChat(orderNo: Long): ChatWantResult =
        api.unwrap(api.service.orderContactChat(orderNo))

    /** 打开订单对应的会话，返回会话 id。 */
    suspend fun openConversation(orderNo: Long): Long =
        contactChat(orderNo).conversation.conversation_id

    /**
     * Unlike detail, this result is also written to RefundDetailCache when its refund_id is
     * positive.
     */
    suspend fun refundDetail(refundId: Long): TradeOrderData =
        rememberRefundDetail(api.unwrap(api.service.orderRefundDetail(refundId)))

    /**
     * Both address and addressId go into one TradeOrderConfirmBody. addressId defaults to 0 and
     * address to null, so a caller may supply either one.
     */
    suspend fun confirm(
        orderNo: Long,
        address: String? = null,
        addressId: Long = 0L
    ): TradeOrderData =
        api.unwrap(
            api.service.orderConfirm(
                orderNo = orderNo,
                body = TradeOrderConfirmBody(
                    address = address,
                    address_id = addressId
                )
            )
        )

    /** 买家确认订单并提交收货地址（快递）。 */
    suspend fun confirmAddress(id: Long, address: String, addressId: Long = 0L): TradeOrderData =
        confirm(orderNo = id, address = address, addressId = addressId)

    /** 卖家确认订单并提交自提地址。 */
    suspend fun confirmPickup(orderNo: Long, address: String, addressId: Long = 0L): TradeOrderData =
        confirm(orderNo = orderNo, address = address, addressId = addressId)

    /**
     * Returns the payment preparation data for the chosen channel, not the order itself. paySync
     * is the call that returns order data.
     */
    suspend fun pay(orderNo: Long, channel: String): TradePayPrepareData =
        api.unwrap(api.service.orderPay(orderNo, TradeOrderPayBody(channel = channel)))

    /**
     * Takes only the order number and sends no body.
     */
    suspend fun paySync(orderNo: Long): TradeOrderData =
        api.unwrap(api.service.orderPaySync(orderNo))

    /**
     * plateNo is optional, and null is placed in plate_no as is.
     */
    suspend fun ship(orderNo: Long, plateNo: String? = null): TradeOrderData =
        api.unwrap(
            api.service.orderShip(
                orderNo = orderNo,
                body = TradeOrderShipBody(plate_no = plateNo)
            )
        )

    suspend fun confirmReceipt(orderNo: Long): TradeOrderData =
        api.unwrap(api.service.orderConfirmReceipt(orderNo))

    suspend fun refundOptions(): TradeOrderRefundOptionsData =
        api.unwrap(api.service.orderRefundOptions())

    /**
     * The amount is sent as a Double. The returned order is cached under its refund_id when that
     * id is positive, so a later read of the cache sees the new request.
     */
    suspend fun requestRefund(
        orderNo: Long,
        amount: Double,
        reason: String? = null,
        images: List<String>? = null,
        idempotencyKey: String
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderRefund(
                orderNo = orderNo,
                body = TradeOrderRefundBody(
                    amount = amount,
                    reason = reason,
                    images = images
                ),
                idempotencyKey = idempotencyKey.trim()
            )
        ))

    /**
     * Resends amount, reason and images together with refundId and expectedUpdatedAt. Those last
     * two default to 0 and null when the caller does not pin a specific refund version.
     */
    suspend fun updateRefund(
        orderNo: Long,
        amount: Double,
        reason: String? = null,
        images: List<String>? = null,
        refundId: Long = 0L,
        expectedUpdatedAt: String? = null,
        idempotencyKey: String
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderUpdateRefund(
                orderNo = orderNo,
                body = TradeOrderRefundBody(
                    amount = amount,
                    reason = reason,
                    images = images,
                    refund_id = refundId,
                    expected_updated_at = expectedUpdatedAt
                ),
                idempotencyKey = idempotencyKey.trim()
            )
        ))

    /**
     * agree selects approve or reject. The expected* values carry the amount, reason, request time
     * and update time the caller last saw, each forwarded unchanged. A failure caused by a changed
     * refund can be shown with friendlyError using a RefundStaleHint.
     */
    suspend fun decideRefund(
        orderNo: Long,
        agree: Boolean,
        reason: String? = null,
        images: List<String>? = null,
        refundId: Long = 0L,
        expectedUpdatedAt: String? = null,
        expectedAmount: Double? = null,
        expectedReason: String? = null,
        expectedRequestedAt: String? = null,
        idempotencyKey: String
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderDecideRefund(
                orderNo = orderNo,
                body = TradeOrderRefundDecideBody(
                    agree = agree,
                    reason = reason,
                    images = images,
                    refund_id = refundId,
                    expected_updated_at = expectedUpdatedAt,
                    expected_amount = expectedAmount,
                    expected_reason = expectedReason,
                    expected_requested_at = expectedRequestedAt
                ),
                idempotencyKey = idempotencyKey.trim()
            )
        ))

    /**
     * Unlike the other refund changes, this call takes no idempotency key. Its body holds only the
     * refund id and the expected update time.
     */
    suspend fun cancelRefund(
        orderNo: Long,
        refundId: Long = 0L,
        expectedUpdatedAt: String? = null
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderCancelRefund(
                orderNo = orderNo,
                body = TradeOrderRefundCancelBody(
                    refund_id = refundId,
                    expected_updated_at = expectedUpdatedAt
                )
            )
        ))

    /**
     * Sends an intervention request with an optional reason and images. The result updates the
     * refund cache as the other refund actions do.
     */
    suspend fun requestRefundIntervene(
        orderNo: Long,
        reason: String? = null,
        images: List<String>? = null,
        refundId: Long = 0L,
        expectedUpdatedAt: String? = null,
        idempotencyKey: String
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderRefundIntervene(
                orderNo = orderNo,
                body = TradeOrderRefundInterveneBody(
                    reason = reason,
                    images = images,
                    refund_id = refundId,
                    expected_updated_at = expectedUpdatedAt
                ),
                idempotencyKey = idempotencyKey.trim()
            )
        ))

    /**
     * content and images are both optional and are forwarded as null when absent.
     */
    suspend fun submitRefundEvidence(
        orderNo: Long,
        content: String? = null,
        images: List<String>? = null,
        refundId: Long = 0L,
        expectedUpdatedAt: String? = null,
        idempotencyKey: String
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderRefundEvidence(
                orderNo = orderNo,
                body = TradeOrderRefundEvidenceBody(
                    content = content,
                    images = images,
                    refund_id = refundId,
                    expected_updated_at = expectedUpdatedAt
                ),
                idempotencyKey = idempotencyKey.trim()
            )
        ))

    /**
     * Takes no idempotency key from the caller and no payload beyond the refund id and the
     * expected update time; each call sends a fresh key.
     */
    suspend fun confirmRefundReturn(
        orderNo: Long,
        refundId: Long = 0L,
        expectedUpdatedAt: String? = null
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderConfirmRefundReturn(
                orderNo = orderNo,
                body = TradeOrderRefundConfirmReturnBody(
                    refund_id = refundId,
                    expected_updated_at = expectedUpdatedAt
                ),
                idempotencyKey = UUID.randomUUID().toString()
            )
        ))

    /**
     * reason, content and images have no defaults, so callers must pass them explicitly even when
     * the value is null.
     */
    suspend fun rejectRefundReturn(
        orderNo: Long,
        reason: String?,
        content: String?,
        images: List<String>?,
        refundId: Long = 0L,
        expectedUpdatedAt: String? = null,
        idempotencyKey: String
    ): TradeOrderData =
        rememberRefundDetail(api.unwrap(
            api.service.orderRejectRefundReturn(
                orderNo = orderNo,
                body = TradeOrderRefundRejectReturnBody(
                    reason = reason,
                    content = content,
                    images = images,
                    refund_id = refundId,
                    expected_updated_at = expectedUpdatedAt
                ),
                idempotencyKey = idempotencyKey.trim()
            )
        ))

    /**
     * Seller rejects the returned goods: the request's fields go to rejectRefundReturn, with its
     * submissionId as the idempotency key. The refund id arrives as text; failures come back in the
     * Result instead of being thrown.
     */
    suspend fun rejectSellerReturnRefund(
        orderNo: Long,
        refundId: String,
        request: RejectSellerReturnRefundRequest
    ): Result<TradeOrderData> = runCatching {
        rejectRefundReturn(
            orderNo = orderNo,
            reason = request.rejectReason,
            content = request.rejectExplainContent,
            images = request.rejectExplainImages,
            refundId = refundId.trim().toLongOrNull() ?: 0L,
            idempotencyKey = request.submissionId
        )
    }

    /**
     * Cancels the order itself. It does not touch RefundDetailCache.
     */
    suspend fun cancel(orderNo: Long): TradeOrderData =
        api.unwrap(api.service.orderCancel(orderNo))

    /**
     * Uses unwrapSuccess and discards any payload, so the function returns Unit.
     */
    suspend fun delete(orderNo: Long) {
        api.unwrapSuccess(api.service.orderDelete(orderNo))
    }

    /**
     * The keyword is trimmed and an empty result becomes null. Whitespace-only input is therefore
     * treated the same as no keyword.
     */
    suspend fun searchUsers(keyword: String? = null): List<UserSearchResultItem> =
        api.unwrap(api.service.searchUsers(keyword?.trim()?.takeIf { it.isNotEmpty() }))

    /**
     * The network fetch is passed as a lambda to RegionListCache.getOrFetch with code as the key,
     * so a null code is also a valid key.
     */
    suspend fun getRegionList(code: Long? = null): List<RegionItem> =
        RegionListCache.getOrFetch(code) {
            api.unwrap(api.service.regionList(code))
        }

    /**
     * The name is sent untrimmed and this call bypasses RegionListCache.
     */
    suspend fun searchRegion(name: String): List<RegionItem> =
        api.unwrap(api.service.searchRegion(name))

    /**
     * Every filter is nullable and forwarded unchanged. Unlike list, no trimming or positivity
     * checks happen here.
     */
    suspend fun getLocalInfoList(
        cityCode: Long? = null,
        cityName: String? = null,
        sinceId: String? = null,
        type: Int? = null
    ): IndexInformationBlock =
        api.unwrap(
            api.service.getLocalInfoList(
                cityCode = cityCode,
                cityName = cityName,
                sinceId = sinceId,
                type = type
            )
        )

    /**
     * Does no I/O itself; it delegates to mapHttpFailureMessage. fallback is the text used when no
     * more specific message applies. refundStaleHint defaults to Refresh and selects the wording
     * for a refund that changed since it was last read.
     */
    fun friendlyError(
        error: Throwable,
        fallback: String = "操作失败",
        refundStaleHint: RefundStaleHint = RefundStaleHint.Refresh
    ): String = mapHttpFailureMessage(error, fallback, refundStaleHint)
}

/** 卖家拒绝退货的提交内容：拒绝原因、说明文字与凭证图片，以及本次提交的幂等键。 */
data class RejectSellerReturnRefundRequest(
    val rejectReason: String,
    val rejectExplainContent: String? = null,
    val rejectExplainImages: List<String>? = null,
    val submissionId: String
)
