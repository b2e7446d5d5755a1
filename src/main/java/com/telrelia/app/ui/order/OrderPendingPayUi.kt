/*
 * Renders the order detail page's bottom action bar, its buttons, the order number row and two
 * order dialogs. OrderDetailBottomBar reads flags on TradeOrderData and the caller's show*
 * switches to pick which buttons appear. Every button only forwards a click to a caller callback,
 * and the caller owns all state and the network work. The loading flag is passed to every button
 * so that all clicks are disabled while a request runs. OrderBarOutlined and OrderBarPrimary are
 * public so that other order screens can reuse the same button styles.
 */
package com.telrelia.app.ui.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.SentimentDissatisfied
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast

val HeaderCream = Color(0xFFFFF6E8)

/** 订单详情页始终显示底栏。 */
fun showOrderDetailBottomBar(order: TradeOrderData): Boolean = true

/**
 * 底部栏：左侧为联系对方与更多/投诉，右侧为按订单状态显示的操作按钮。
 */
@Composable
fun OrderDetailBottomBar(
    order: TradeOrderData,
    loading: Boolean,
    onContact: () -> Unit,
    onComplaint: () -> Unit,
    onConfirm: () -> Unit = {},
    onPay: () -> Unit = {},
    onShip: () -> Unit = {},
    onConfirmReceipt: () -> Unit = {},
    onRefund: (refundId: Long) -> Unit = {},
    onAgreeRefund: () -> Unit = {},
    onRejectRefund: () -> Unit = {},
    onCancelRefund: () -> Unit = {},
    onRequestIntervene: () -> Unit = {},
    onSubmitEvidence: () -> Unit = {},
    onConfirmReturn: () -> Unit = {},
    onRejectReturn: () -> Unit = {},
    onHandleRefund: () -> Unit = {},
    onViewFunds: () -> Unit = {},
    onCloseTrade: () -> Unit = {},
    onMore: () -> Unit = {},
    showRefund: Boolean = true,
    showEvidence: Boolean = false,
    showMoreAction: Boolean = true,
    showHandleRefund: Boolean = true,
    showRefundActions: Boolean = true,
) {
    // The helper above returns true for every order, so the bar always renders and this early
    // return is never taken.
    if (!showOrderDetailBottomBar(order)) return

    // Only the exact role "seller" gets the contact-buyer label. Every other my_role value,
    // including buyer or an unknown role, shows contact-seller.
    val contactLabel = if (order.my_role == "seller") "联系买家" else "联系卖家"
    // The caller's switch and the order-based helper must both agree. The result picks the second
    // left icon, "更多" or "投诉", and also decides whether the refund-management button below is
    // hidden.
    val showMore = showMoreAction && orderShowsDetailActionMore(
        order,
        showRefund,
        showEvidence,
        showRefundActions,
    )
    // These two flags can never both be true, because one needs orderCanHandleRefund true and the
    // other needs it false. Both route to onHandleRefund under different labels. For example, with
    // showHandleRefund true, no handle right and refund info present, only the management flag is
    // set.
    val hasHandleRefund = showHandleRefund && orderCanHandleRefund(order)
    val hasManageRefund = showHandleRefund && orderHasRefundInfo(order) && !orderCanHandleRefund(order)
    val hasViewFunds = orderShowsViewFundsButton(order)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧：联系对方 + 更多或投诉
        OrderBarIcon(Icons.Outlined.ChatBubbleOutline, contactLabel, enabled = !loading, onClick = onContact)
        // When "更多" is shown, the complaint entry is not on the bar, so onComplaint is never
        // reached from here and onMore has to offer it.
        if (showMore) {
            OrderBarIcon(Icons.Default.MoreHoriz, "更多", enabled = !loading, onClick = onMore)
        } else {
            OrderBarIcon(Icons.Outlined.SentimentDissatisfied, "投诉", enabled = !loading, onClick = onComplaint)
        }
        // The weighted spacer pushes the action buttons to the right edge, whatever their number.
        Spacer(Modifier.weight(1f))
        // The buttons scroll horizontally, so an order with many allowed actions does not squeeze
        // or clip the left icons.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            // Buttons are added in this fixed order from left to right, each only when its order
            // flag allows it.
            if (order.can_cancel) OrderBarOutlined("关闭交易", loading, onCloseTrade)
            if (order.can_confirm) OrderBarPrimary("确认订单", loading, onConfirm)
            if (order.can_pay) OrderBarPrimary("去付款", loading, onPay)
            if (orderShowsShip(order)) OrderBarPrimary("发货", loading, onShip)
            // A new refund passes 0L as the id, while the edit button below passes the order's
            // refund_id. This is how the onRefund receiver tells the two cases apart.
            if (showRefund && order.can_refund) OrderBarOutlined("申请退款", loading, { onRefund(0L) })
            // showRefundActions hides the whole refund block at once, whatever the order's refund
            // flags say.
            if (showRefundActions) {
                if (order.can_update_refund) OrderBarOutlined("修改退款", loading, { onRefund(order.refund_id) })
                if (order.can_request_refund_intervene) OrderBarOutlined("我要维权", loading, onRequestIntervene)
                // Evidence needs three things together: the caller's opt-in, the order flag and a
                // remaining limit above zero. A limit of 0 hides the button even when submission
                // is allowed.
                if (showEvidence && order.can_submit_refund_evidence && order.refund_evidence_max_times > 0) {
                    OrderBarOutlined("提交凭证", loading, onSubmitEvidence)
                }
                if (order.can_cancel_refund) OrderBarPrimary("撤销退款", loading, onCancelRefund)
                if (order.can_agree_refund) OrderBarPrimary("同意退款", loading, onAgreeRefund)
                if (order.can_decide_refund) {
                    OrderBarOutlined("拒绝退款", loading, onRejectRefund)
                    OrderBarPrimary("同意退款", loading, onAgreeRefund)
                }
                if (order.can_reject_refund_return) OrderBarOutlined("拒绝收货", loading, onRejectReturn)
                if (order.can_confirm_refund_return) OrderBarPrimary("确认收货", loading, onConfirmReturn)
            }
            if (hasHandleRefund) OrderBarPrimary("处理退款", loading, onHandleRefund)
            // 显示「更多」时不在底栏放退款管理入口
            if (!showMore && hasManageRefund) OrderBarOutlined("退款管理", loading, onHandleRefund)
            if (hasViewFunds) OrderBarOutlined("查看钱款", loading, onViewFunds)
            // The label comes from orderConfirmReceiptAction, so the same onConfirmReceipt
            // callback can sit under different button text.
            if (orderShowsConfirmReceipt(order)) {
                OrderBarPrimary(orderConfirmReceiptAction(order), loading, onConfirmReceipt)
            }
        }
    }
}

@Composable
private fun OrderBarIcon(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the icon keeps its normal colour and only stops taking clicks.
    Column(
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, label, Modifier.size(22.dp), tint = Color(0xFF333333))
        Spacer(Modifier.height(2.dp))
        Text(label, fontSize = 11.sp, color = Color(0xFF333333), maxLines = 1)
    }
}

@Composable
fun OrderBarOutlined(label: String, loading: Boolean, onClick: () -> Unit, small: Boolean = false) {
    // The small variant shrinks height, radius, padding and font together: 28/6/8/12 instead of
    // 36/8/12/15.
    val height = if (small) 28.dp else 36.dp
    val radius = if (small) 6.dp else 8.dp
    // clip comes before clickable, so the press ripple stays inside the rounded corners. While
    // loading, the outlined style only disables the click and does not change its look.
    Box(
        modifier = Modifier
            .height(height)
            .clip(RoundedCornerShape(radius))
            .border(1.dp, Color(0xFFCCCCCC), RoundedCornerShape(radius))
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = if (small) 8.dp else 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = if (small) 12.sp else 15.sp, color = Color(0xFF333333), maxLines = 1)
    }
}

@Composable
fun OrderBarPrimary(label: String, loading: Boolean, onClick: () -> Unit, small: Boolean = false) {
    val height = if (small) 28.dp else 36.dp
    val radius = if (small) 6.dp else 8.dp
    // Unlike the outlined style, the primary button shows loading by drawing its background at
    // half alpha, on top of disabling the click.
    Box(
        modifier = Modifier
            .height(height)
            .clip(RoundedCornerShape(radius))
            .background(if (loading) OrderGreen.copy(alpha = 0.5f) else OrderGreen)
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = if (small) 10.dp else 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = if (small) 12.sp else 15.sp,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
fun OrderNoRow(order: TradeOrderData) {
    val context = LocalContext.current
    // The row copies the same string it displays, so the copied text always matches what the user
    // sees.
    val orderNo = displayOrderNo(order)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("订单编号", modifier = Modifier.width(88.dp), color = Color(0xFF999999), fontSize = 15.sp)
        // The label has a fixed 88dp width and the number takes the remaining weight, so long
        // numbers wrap without pushing "复制" off screen.
        Text(orderNo, modifier = Modifier.weight(1f), color = Color(0xFF1D232F), fontSize = 15.sp)
        Text(
            text = "复制",
            modifier = Modifier
                .clickable { copyOrderNo(context, orderNo) }
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color(0xFF666666),
            fontSize = 15.sp,
        )
    }
}

private fun copyOrderNo(context: Context, orderNo: String) {
    // The clip is labelled "订单编号" and replaces whatever was on the clipboard. The toast is shown
    // after setPrimaryClip returns.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("订单编号", orderNo))
    AppToast.show("已复制")
}

@Composable
fun OrderConfirmDialog(
    title: String,
    confirmLabel: String,
    danger: Boolean = false,
    message: String? = null,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A null message is passed on as an empty string. danger switches the confirm button from the
    // order green to red for destructive actions.
    AppConfirmDialog(
        title = title,
        message = message.orEmpty(),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        confirmText = confirmLabel,
        confirmColor = if (danger) Color(0xFFE54545) else OrderGreen,
    )
}

@Composable
fun OrderShipDialog(
    initialCarNo: String = "",
    onDismiss: () -> Unit,
    onConfirm: (carNo: String) -> Unit,
) {
    // remember has no key, so the field takes initialCarNo only on first composition. A later
    // change to initialCarNo does not reset text the user has typed.
    var carNo by remember { mutableStateOf(initialCarNo) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发货") },
        text = {
            Column {
                Text("车牌号可填可不填", fontSize = 13.sp, color = Color(0xFF888888))
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .border(1.dp, Color(0xFFDBE1EA), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn beneath the text field in the same Box and
                    // disappears as soon as any character, even a space, is entered.
                    if (carNo.isEmpty()) {
                        Text("请输入车牌号", color = Color(0xFFBBBBBB), fontSize = 15.sp)
                    }
                    // An edit that would exceed the limit is dropped entirely, not truncated.
                    // Pasting 20 characters into an empty field leaves it empty.
                    BasicTextField(
                        value = carNo,
                        // 车牌号最多 16 个字符
                        onValueChange = { if (it.length <= 16) carNo = it },
                        textStyle = TextStyle(color = Color(0xFF1D232F), fontSize = 15.sp),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(carNo.trim()) }) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        shape = RoundedCornerShape(8.dp),
    )
}
