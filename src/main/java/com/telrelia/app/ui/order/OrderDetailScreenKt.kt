/*
 * Holds the state of one order's detail screen in Compose state and defines local actions on it.
 * reload fetches the order and fills in the door-address state again, act runs one order operation
 * at a time and stores the result, and handleManageRefund either lists refunds to choose from or
 * opens a single refund. All work runs on the coroutine scope remembered from composition. When a
 * seller must add payee details, act saves its block, toast text and callback and sets
 * pendingPayeeRetry, so the saved action can run again after onPayee.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.launch
import retrofit2.HttpException

@Composable
fun OrderDetailScreen(
    orderNo: Long,
    repo: OrderRepository,
    onOpenRefundDetail: (Long, Long) -> Unit,
    onPayee: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val order = remember { mutableStateOf<TradeOrderData?>(null) }
    // Loading starts as true, so the screen counts as loading before the first fetch has run.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val acting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Keeps act from calling onPayee again on repeated failures. act clears it on each call unless
    // resetPayeeNav is false.
    var payeeNavSent by remember { mutableStateOf(false) }
    var pendingPayeeRetry by remember { mutableStateOf(false) }
    /** 需补收款信息时记下的动作，补完后重试 */
    var lastPayeeBlock by remember { mutableStateOf<(suspend () -> TradeOrderData)?>(null) }
    var lastPayeeOk by remember { mutableStateOf("") }
    var lastPayeeAfter by remember { mutableStateOf<((TradeOrderData) -> Unit)?>(null) }

    var refundPickOrder by remember { mutableStateOf<TradeOrderData?>(null) }
    var refundPickList by remember { mutableStateOf<List<TradeRefundListItem>>(emptyList()) }
    /**
     * 车主接单后待核地址：预填服务器地址，允许车主确认/改点/重定位。
     * key=order_no|address，服务器地址变化时重新预填。
     */
    val localDoorAddress = remember(order.value?.order_no, order.value?.door_address) {
        mutableStateOf(order.value?.door_address.orEmpty())
    }
    /** 车主确认后的门口坐标；null 表示走输入匹配 / 高德自动匹配。 */
    val localDoorLat = remember(order.value?.order_no, order.value?.door_address) {
        // A coordinate of exactly 0.0 counts as unset and becomes null.
        mutableStateOf<Double?>(order.value?.door_lat?.takeIf { it != 0.0 })
    }
    val localDoorLng = remember(order.value?.order_no, order.value?.door_address) {
        mutableStateOf<Double?>(order.value?.door_lng?.takeIf { it != 0.0 })
    }
    var addressTouched by remember { mutableStateOf(false) }

    // With keepLoading true, loading is left alone, so refreshing an order already on screen does
    // not turn it back on. refreshing and the cleared error are always set.
    fun reload(keepLoading: Boolean = false) {
        if (!keepLoading) loading.value = true
        refreshing.value = true
        error.value = ""
        scope.launch {
            runCatching { repo.detail(orderNo) }
                .onSuccess {
                    order.value = it
                    /** 未在地址面板内点过「选择地址」/ bottom 改点时才用服务器数据覆盖本地状态，切 tab 回来保留本地改点 */
                    if (!addressTouched) {
                        localDoorAddress.value = it.door_address.orEmpty()
                        // Both coordinates must be nonzero. For example, lat 31.2 with lng 0.0
                        // sets both to null, so a half-set point is never kept.
                        val ok = it.door_lat != 0.0 && it.door_lng != 0.0
                        localDoorLat.value = if (ok) it.door_lat else null
                        localDoorLng.value = if (ok) it.door_lng else null
                    }
                }
                .onFailure { e ->
                    if (order.value == null) {
                        error.value = repo.friendlyError(e, "获取订单详情失败")
                    } else {
                        AppToast.show(repo.friendlyError(e, "刷新失败"))
                    }
                }
            // This runs after either branch, because runCatching has already caught any failure.
            loading.value = false
            refreshing.value = false
        }
    }

    /**
     * 执行订单操作：成功后更新订单并提示 ok；失败时提示错误，
     * 卖家缺收款信息时记下本次操作并跳转补填，补完后重试。
     */
    fun act(
        block: suspend () -> TradeOrderData,
        ok: String = "",
        resetPayeeNav: Boolean = true,
        refreshOnFail: Boolean = false,
        after: (TradeOrderData) -> Unit = {}
    ) {
        // A second call while an operation is running is ignored. acting is cleared only after the
        // coroutine finishes.
        if (acting.value) return
        acting.value = true
        if (resetPayeeNav) payeeNavSent = false
        scope.launch {
            runCatching { block() }
                .onSuccess {
                    order.value = it
                    if (ok.isNotBlank()) AppToast.show(ok)
                    after(it)
                }
                .onFailure { t ->
                    val e = (t as? HttpException)?.toApiException("操作失败") ?: t
                    AppToast.show(repo.friendlyError(e))
                    if (refreshOnFail) reload()
                    // The redirect happens only when the current order's role is seller, and only
                    // once until payeeNavSent is reset.
                    if (isPayeeRequired(e) && order.value?.my_role == "seller" && !payeeNavSent) {
                        payeeNavSent = true
                        lastPayeeBlock = block
                        lastPayeeOk = ok
                        lastPayeeAfter = after
                        pendingPayeeRetry = true
                        onPayee()
                    }
                }
            acting.value = false
        }
    }

    /** 拉取退款列表：多条时弹出列表选择，否则直接打开对应退款详情。 */
    fun handleManageRefund(target: TradeOrderData) {
        scope.launch {
            runCatching { repo.listRefunds(orderKey(target)) }
                .onSuccess { list ->
                    if (list.size > 1) {
                        refundPickOrder = target
                        refundPickList = list
                    } else {
                        // The refund id is the first listed id, else last_refund_id when positive,
                        // else refund_id. For example, an empty list, last_refund_id 0 and
                        // refund_id 7 opens refund 7.
                        val refundId = list.firstOrNull()?.refund_id
                            ?: target.last_refund_id.takeIf { it > 0L }
                            ?: target.refund_id
                        onOpenRefundDetail(orderKey(target), refundId)
                    }
                }
                .onFailure {
                    AppToast.show(repo.friendlyError(it, "加载退款失败"))
                }
        }
    }

}
