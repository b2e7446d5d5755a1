/*
 * Shows a payment page for one trade order and carries out the payment. On entry the order is
 * loaded by number, and an order that is already paid, shipped or completed is handed straight to
 * onPaid. The page shows a goods card, the amount due, an optional escrow hint the user must agree
 * to, a channel picker and a confirm button. The button runs either mockPay or payWithChannel,
 * chosen by MOCK_PAY. All mutable state lives in remembered Compose state inside OrderPayScreen,
 * and the private composables below only take values and callbacks.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeDeliveryType
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeOrderStatus
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.util.AlipayPayHelper
import com.telrelia.app.util.WeChatAuthHelper
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun OrderPayScreen(
    orderNo: Long,
    onBack: () -> Unit,
    onPaid: (Long) -> Unit
) {
    // Remembered so recomposition keeps the same repository instance instead of building a new one
    // on every frame.
    val repository = remember { OrderRepository() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // loading starts true so the confirm button stays disabled until the detail request has
    // finished, whether it succeeded or failed.
    var loading by remember { mutableStateOf(true) }
    // paying guards against a second payment while one is running; it disables the button and
    // swaps its label for a spinner.
    var paying by remember { mutableStateOf(false) }
    var order by remember { mutableStateOf<TradeOrderData?>(null) }
    // Channel keys must match the strings ChannelRow passes and the cases payWithChannel switches
    // on, "wechat" and "alipay"; WeChat is preselected.
    var channel by remember { mutableStateOf("wechat") }
    // Only consulted when the order carries a non-blank escrow hint; it is toggled by the banner
    // and checked again in the button handler.
    var escrowAgreed by remember { mutableStateOf(false) }

    // Keyed on orderNo, so the load runs once per order number and again only if the number
    // changes.
    LaunchedEffect(orderNo) {
        runCatching { repository.detail(orderNo) }
            .onSuccess {
                order = it
                // These three statuses count as paid here and in the final polling step of
                // payWithChannel, so a paid order never shows the pay form as actionable.
                if (it.status == TradeOrderStatus.PAID.code || it.status == TradeOrderStatus.SHIPPED.code || it.status == TradeOrderStatus.COMPLETED.code) {
                    onPaid(orderKey(it))
                }
            }
            .onFailure { AppToast.show(repository.friendlyError(it, "加载失败")) }
        // Runs after both outcomes, since runCatching has already absorbed any exception.
        loading = false
    }

    val item = order
    // Uses remaining_amount only when it is positive, otherwise the full price. For example,
    // remaining 30.0 and price 100.0 gives 30.0, while remaining null or 0.0 gives 100.0; with no
    // order loaded the amount is 0.0.
    val amountToPay = item?.let { if ((it.remaining_amount ?: 0.0) > 0.0) it.remaining_amount ?: it.price else it.price } ?: 0.0

    Scaffold(
        topBar = { MineSubPageTopBar("付款", onBack) },
        containerColor = Color(0xFFF5F6F8)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            if (item != null) {
                PayGoodsCard(item)
                Spacer(modifier = Modifier.height(12.dp))
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(20.dp)
            ) {
                Text("托管支付", color = Color(0xFF999999), fontSize = 14.sp)
                Spacer(modifier = Modifier.height(8.dp))
                Text("¥${formatOrderPrice(amountToPay)}", color = OrderOrange, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
            // Trimmed so a hint made only of whitespace counts as absent and neither shows the
            // banner nor requires agreement.
            val escrowHint = item?.escrow_pay_hint.orEmpty().trim()
            if (escrowHint.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                EscrowPayHintBanner(
                    text = escrowHint,
                    agreed = escrowAgreed,
                    onToggle = { escrowAgreed = !escrowAgreed },
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(vertical = 6.dp)
            ) {
                // Tapping a row writes its key into channel, and both rows recompose with the new
                // selection.
                ChannelRow("微信支付", "wechat", channel) { channel = it }
                ChannelRow("支付宝", "alipay", channel) { channel = it }
            }
            // Weighted spacer inside the Column takes all leftover height, pinning the confirm
            // button to the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))
            Button(
                onClick = {
                    if (paying || item == null) return@Button
                    if (escrowHint.isNotEmpty() && !escrowAgreed) {
                        // The user must tick the escrow agreement first; paying is not set, so the
                        // user can agree and tap again.
                        AppToast.show("请先点击同意托管说明")
                        return@Button
                    }
                    paying = true
                    scope.launch {
                        // Every failure thrown along the payment path, including repository
                        // errors, lands in the catch and is shown as a friendly message with a
                        // fallback text.
                        try {
                            val ok = if (MOCK_PAY) {
                                mockPay(repository, orderNo)
                            } else {
                                payWithChannel(repository, context, orderNo, channel)
                            }
                            // A false result means the payment path has already shown its own
                            // toast, so nothing more is shown here and onPaid is not called.
                            if (ok) {
                                AppToast.show("支付成功")
                                onPaid(orderNo)
                            }
                        } catch (t: Throwable) {
                            AppToast.show(repository.friendlyError(t, "发起支付失败"))
                        } finally {
                            // Always resets paying, including after an exception or a false
                            // result, so the button becomes usable again.
                            paying = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !loading && !paying && item?.can_pay == true,
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OrderGreen
                )
            ) {
                if (paying) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        "确认支付 ¥${formatOrderPrice(amountToPay)}",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Draws the escrow hint with an agreement toggle. It holds no state: agreed comes from the caller,
 * and a tap on the toggle row only calls onToggle, so the caller flips the flag. The toggle's
 * fill, border, check mark and label all switch on agreed.
 */
@Composable
private fun EscrowPayHintBanner(
    text: String,
    agreed: Boolean,
    onToggle: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF4E8))
            .border(1.dp, Color(0xFFFFD0A8), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(22.dp),
                tint = OrderOrange,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "托管说明",
                    fontSize = 16.sp,
                    color = Color(0xFFB34D00),
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = text,
                    fontSize = 15.sp,
                    color = Color(0xFF7A3E00),
                    lineHeight = 22.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(if (agreed) Color(0xFFFFE8D1) else Color.White.copy(alpha = 0.7f))
                .border(
                    1.dp,
                    if (agreed) OrderOrange else Color(0xFFFFD0A8),
                    RoundedCornerShape(6.dp),
                )
                .clickable(onClick = onToggle)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // A hand-drawn checkbox: a filled orange square with a white check mark when agreed,
            // an outlined empty square otherwise.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (agreed) OrderOrange else Color.Transparent)
                    .border(
                        1.dp,
                        if (agreed) OrderOrange else Color(0xFFCC8844),
                        RoundedCornerShape(3.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (agreed) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = Color.White,
                    )
                }
            }
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                if (agreed) "已同意托管说明" else "同意托管说明",
                fontSize = 12.sp,
                color = Color(0xFFB34D00),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Renders a one-row summary of the order: the cover, the title, and a meta line built from
 * quantity, quality and delivery, where any blank or missing part is dropped. If the quantity is
 * positive, quality is blank and delivery_text is blank with type EXPRESS, the meta line becomes
 * the quantity tag and the express label joined by " · ". When every part is missing the line is
 * empty and is not drawn. A blank title falls back to a fixed placeholder.
 */
@Composable
private fun PayGoodsCard(item: TradeOrderData) {
    val tags = item.quantity?.takeIf { it > 0 }?.let { "${trimQty(it)}吨" }
    val quality = item.quality.trim().takeIf { it.isNotEmpty() }
    val delivery = item.delivery_text.trim().takeIf { it.isNotEmpty() }
        ?: when (item.delivery_type) {
            TradeDeliveryType.EXPRESS -> "快递"
            TradeDeliveryType.PICKUP -> "自提"
            else -> null
        }
    val metaLine = listOfNotNull(tags, quality, delivery).joinToString(" · ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OrderSnapshotCover(
            item.cover_url.orEmpty(),
            !item.info_available,
            48.dp,
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                item.title.ifBlank { "供求信息" },
                color = Color(0xFF1D232F),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (metaLine.isNotBlank()) {
                Text(
                    metaLine,
                    color = Color(0xFF888888),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * One selectable payment option. The whole row and the radio button both report value through
 * onSelect, and the selected state comes from comparing the caller's selected string with value,
 * so the row holds no state of its own.
 */
@Composable
private fun ChannelRow(label: String, value: String, selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(value) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Color(0xFF1D232F), fontSize = 16.sp)
        RadioButton(
            selected = selected == value,
            onClick = { onSelect(value) },
            colors = RadioButtonDefaults.colors(
                selectedColor = OrderOrange
            )
        )
    }
}

/**
 * Calls the repository's pay with the "mock" channel and reports success whenever that call
 * returns without throwing; any exception reaches the caller's catch block.
 */
internal suspend fun mockPay(repository: OrderRepository, orderNo: Long): Boolean {
    repository.pay(orderNo, "mock")
    return true
}

/**
 * Asks the repository to prepare a payment for the chosen channel, hands the returned parameters
 * to the WeChat or Alipay helper, and then polls the order to confirm its status. It returns true
 * only once the polled status is paid, shipped or completed. Every early false return shows its
 * own toast, except an Alipay failure with no message.
 */
private suspend fun payWithChannel(repository: OrderRepository, context: Context, orderNo: Long, channel: String): Boolean {
    val prepare = repository.pay(orderNo, channel)
    when (channel) {
        "wechat" -> {
            val wx = prepare.wechat
            if (wx == null) {
                AppToast.show("微信预支付参数无效")
                return false
            }
            // 先开始等待支付结果，再拉起微信
            val wechatError: String? = coroutineScope {
                // async starts the wait as a child of this coroutineScope, which does not return
                // until all its children finish.
                val deferredResult = async {
                    waitPayResult()
                }
                val launchError = WeChatAuthHelper.sendPay(
                    context,
                    wx.app_id,
                    wx.partner_id,
                    wx.prepay_id,
                    wx.package_value,
                    wx.nonce_str,
                    wx.timestamp,
                    wx.sign,
                )
                if (launchError != null) {
                    // Without this cancel, coroutineScope would keep waiting for the pending
                    // waitPayResult child even though WeChat never opened.
                    deferredResult.cancel()
                    return@coroutineScope launchError
                }
                // Waits at most 180 000 ms, that is three minutes; a timeout yields null, which
                // maps to the "no result received" message below.
                val result = withTimeoutOrNull(180_000L) { deferredResult.await() }
                when {
                    result == null -> "未收到微信支付结果"
                    // A failed result without its own message falls back to a generic failure
                    // text.
                    !result.ok -> result.errorMessage ?: "支付失败"
                    else -> null
                }
            }
            if (wechatError != null) {
                AppToast.show(wechatError)
                return false
            }
        }
        "alipay" -> {
            // A null order string becomes empty after orEmpty, so null, empty and whitespace-only
            // strings are all rejected together.
            val orderString = prepare.alipay_order_string?.trim().orEmpty()
            if (orderString.isEmpty()) {
                AppToast.show("支付宝订单无效")
                return false
            }
            // The Alipay helper needs an Activity, so it is looked up from the Compose context,
            // and the payment stops if none is found.
            val activity = AlipayPayHelper.findActivity(context)
            if (activity == null) {
                AppToast.show("无法打开支付宝")
                return false
            }
            val result = AlipayPayHelper.pay(activity, orderString)
            if (!result.ok) {
                // A failure that comes without a message returns false silently.
                result.errorMessage?.let { AppToast.show(it) }
                return false
            }
        }
        else -> {
            AppToast.show("请选择支付方式")
            return false
        }
    }
    // The client-side success from WeChat or Alipay is not trusted as final. The order is polled
    // up to 12 times with a 1500 ms pause after each miss, about 18 s in all. paySync is tried
    // first and detail is the fallback, and both failing counts as a miss.
    repeat(12) {
        val order = runCatching { repository.paySync(orderNo) }.getOrNull()
            ?: runCatching { repository.detail(orderNo) }.getOrNull()
        // The first status that is no longer pending ends the polling. Any such status other than
        // the three paid ones returns false without a toast.
        if (order != null && order.status != TradeOrderStatus.PENDING_PAYMENT.code) {
            return order.status == TradeOrderStatus.PAID.code ||
                order.status == TradeOrderStatus.SHIPPED.code ||
                order.status == TradeOrderStatus.COMPLETED.code
        }
        delay(1500)
    }
    // Reached only when every attempt failed or still showed pending payment.
    AppToast.show("支付结果确认中，请稍后在订单中查看")
    return false
}

/**
 * Compile-time switch read by the confirm button: true routes payment through mockPay, false
 * through payWithChannel.
 */
private const val MOCK_PAY = true
