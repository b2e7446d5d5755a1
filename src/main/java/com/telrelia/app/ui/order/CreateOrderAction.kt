/*
 * Submits a trade order built from the create-order form states and reports the result through
 * toasts and callbacks. A seller is checked for a settlement payee first, then the body is sent
 * with a session idempotency key. Every path ends with submitting set to false.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.api.TradeOrderPeer
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.data.repository.PayeeRepository
import com.telrelia.app.ui.components.AppToast

import retrofit2.HttpException

private suspend fun createOrderAction(
    prepare: TradeOrderPrepareData,
    onPayee: () -> Unit,
    payeeRepo: PayeeRepository,
    submitting: MutableState<Boolean>,
    repo: OrderRepository,
    infoId: Int,
    conversationId: Long,
    selected: TradeOrderPeer,
    priceVal: Double?,
    qtyVal: Double?,
    idempotencyKey: MutableState<String?>,
    priceType: MutableIntState,
    quality: MutableState<String>,
    delivery: MutableIntState,
    address: MutableState<String>,
    needAddressNow: Boolean,
    addressId: MutableState<Long>,
    onCreated: (Long, Long) -> Unit,
) {
    if (prepare.owner_is_seller) {
        // A failed payee lookup yields null and does not block the order; only a successful list
        // without a settle payee stops it.
        val payees = runCatching { payeeRepo.list() }.getOrNull()
        if (payees != null && !hasSettlePayee(payees)) {
            AppToast.show("请先绑定微信或支付宝收款账户后再下单")
            onPayee()
            submitting.value = false
            return
        }
    }
    runCatching {
        // The key stays in idempotencyKey and is cleared only on success, so a retry after a
        // failure reuses the same key.
        val key = sessionIdempotencyKey(idempotencyKey)
        // A positive conversationId from the screen wins, else the selected peer's conversation;
        // onCreated repeats this choice.
        val cid = if (conversationId > 0L) conversationId else selected.conversation_id
        repo.create(
            TradeOrderCreateBody(
                info_id = infoId,
                conversation_id = cid,
                peer_user_id = selected.user_id,
                price_type = priceType.intValue,
                price = priceVal!!,
                quantity = qtyVal!!,
                quality_desc = quality.value.trim(),
                delivery_mode = delivery.intValue,
                pickup_address = address.value.trim().takeIf { needAddressNow && it.isNotEmpty() },
                address_id = addressId.value.takeIf { needAddressNow && it > 0 } ?: 0L,
            ),
            idempotencyKey = key,
        )
    }.onSuccess { created ->
        idempotencyKey.value = null
        AppToast.show("订单已发送给对方")
        onCreated(created.order_id, if (conversationId > 0L) conversationId else selected.conversation_id)
    }.onFailure { e ->
        val ex = e as? HttpException
        // Non-HTTP errors pass through unchanged; HTTP errors become API exceptions for
        // friendlyError and the payee check.
        val friendly = ex?.toApiException("生成订单失败") ?: e
        AppToast.show(repo.friendlyError(friendly, "生成订单失败"))
        if (isPayeeRequired(friendly) && prepare.owner_is_seller) {
            onPayee()
        }
    }
    submitting.value = false
}
