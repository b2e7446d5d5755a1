/*
 * Renders one order as a card in a list: a header naming the company (or, failing that, the
 * publisher) beside a status label, a body with the snapshot cover and summary lines, and an
 * optional bar of action buttons. All content comes from one TradeOrderData and the helpers called
 * on it, and every tap is passed to a caller callback, so the card keeps no order state of its
 * own. The only remembered values are the resolved image URLs and the scroll state of the button
 * strip. actionsDisabled only disables the "more" entry and the action buttons. Card, company and
 * publisher taps stay active.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.media.resolveUserAvatarUrl
import com.telrelia.app.ui.components.priceRed

// Info lines in the order card drop the extra font padding so they stack tightly.
private val OrderInfoLineStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * The callbacks carry no order data except the company or publisher id, so the caller must bind
 * each one to this order. onHandleRefund backs both the handle-refund and manage-refund buttons.
 * onPublisherClick defaults to a no-op, so callers may omit it.
 */
@Composable
private fun OrderListRow(
    data: TradeOrderData,
    actionsDisabled: Boolean,
    onClick: () -> Unit,
    onCompanyClick: (Int) -> Unit,
    onPublisherClick: (Int) -> Unit = {},
    onPay: () -> Unit,
    onRequestRefund: () -> Unit,
    onConfirm: () -> Unit,
    onShip: () -> Unit,
    onConfirmReceipt: () -> Unit,
    onClose: () -> Unit,
    onMore: () -> Unit,
    onHandleRefund: () -> Unit,
) {
    // Read here because LocalContext.current can only be read during composition, and the remember
    // blocks below use this captured value.
    val context = LocalContext.current
    // A null or blank result hides the refund chip further down.
    val refundText = orderListRefundText(data)
    // Decides whether the whole action bar, including its top spacer, is composed.
    val showActions = orderHasCardActions(data)

    // clickable comes before padding, so the padded area also opens the order. The nested
    // clickable company row, publisher row and buttons handle their own taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        val company = data.company
        // A null company or null name becomes "", so the blank check below covers both cases.
        val companyLabel = company?.company_name?.trim().orEmpty()
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The company header is used only when the company exists, has a positive id and has a
            // non-blank trimmed name. For example, company_id 0 or a name of "  " falls through to
            // the publisher header.
            if (company != null && company.company_id > 0 && companyLabel.isNotBlank()) {
                // Keyed on cover_url only, so the URL is resolved again only when the stored path
                // changes.
                val logoUrl = remember(company.cover_url) { resolveCompanyCoverUrl(context, company.cover_url) }
                // weight(1f) gives this row all the width the status label leaves free.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onCompanyClick(company.company_id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = null,
                        placeholder = painterResource(R.drawable.company_default),
                        error = painterResource(R.drawable.company_default),
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFE8E8E8)),
                        contentScale = ContentScale.Crop,
                    )
                    // weight with fill = false lets a long name shrink and ellipsize without
                    // stretching, so the closed marker or arrow stays right after it. The trailing
                    // Spacer takes the leftover width.
                    Text(
                        text = companyLabel,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .weight(1f, fill = false),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF1D232F),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A closed company shows a grey "已关闭" label instead of the arrow, but the row
                    // stays clickable.
                    if (!company.available) {
                        Text(
                            text = "已关闭",
                            fontSize = 12.sp,
                            color = Color(0xFF999999),
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            tint = Color(0xFFBBBBBB),
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }
            } else {
                // Publisher fallback, used when the company header condition fails.
                val publisherId = infoPublisherUserId(data)
                val publisherName = infoPublisherName(data)
                // The avatar path is computed once as the key and again inside the block. The URL
                // is resolved again only when that path changes.
                val avatarUrl = remember(infoPublisherAvatar(data)) {
                    resolveUserAvatarUrl(context, infoPublisherAvatar(data))
                }
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (publisherId > 0) {
                                Modifier.clickable { onPublisherClick(publisherId) }
                            } else {
                                Modifier
                            },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        placeholder = painterResource(R.drawable.user_default),
                        error = painterResource(R.drawable.user_default),
                        modifier = Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE8E8E8)),
                        contentScale = ContentScale.Crop,
                    )
                    Text(
                        text = publisherName,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .weight(1f, fill = false),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF1D232F),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The arrow appears exactly when the row is tappable, matching the check
                    // above.
                    if (publisherId > 0) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            tint = Color(0xFFBBBBBB),
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
            // Sits outside the weighted row, so the status keeps its natural width and the header
            // name is the part that truncates.
            Text(
                text = orderStatusLabel(data),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = statusColor(data.status),
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The cover is marked unavailable when info_available is false.
            OrderSnapshotCover(
                coverPath = data.cover_url,
                unavailable = !data.info_available,
                imageSize = 80.dp,
                cornerRadius = 6.dp,
            )
            Spacer(Modifier.width(10.dp))
            // Any role other than "buyer" or "seller" gives "", which drops the role text from the
            // line below.
            val roleLabel = when (data.my_role) {
                "buyer" -> "买"
                "seller" -> "卖"
                else -> ""
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank title falls back to "订单 " followed by displayOrderNo for the order.
                    Text(
                        text = data.title.ifBlank { "订单 ${displayOrderNo(data)}" },
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        color = Color(0xFF1D232F),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = OrderInfoLineStyle,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Show the remaining amount when there is one, otherwise the order price.
                    val priceText = data.remaining_amount.takeIf { it > 0 }
                        ?: data.price
                    // Shows priceText, so an order with remaining_amount 300 and price 1000 shows
                    // 300. With remaining_amount 0, it shows the full price.
                    Text(
                        text = "¥${formatOrderMoney(priceText)}",
                        fontSize = 15.sp,
                        lineHeight = 18.sp,
                        color = Color(0xFF1D232F),
                        fontWeight = FontWeight.Bold,
                        style = OrderInfoLineStyle,
                    )
                }
                // The quantity is shown with a "吨" suffix after trimQty formats it.
                Text(
                    text = "${trimQty(data.quantity)}吨",
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    color = Color(0xFF999999),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = OrderInfoLineStyle,
                )
                // Nulls are dropped before joining. A buyer with delivery text "X" gives "我是买方 ·
                // X", and a role alone gives just "我是买方". With neither, the Text still composes,
                // with an empty string.
                val roleAndDelivery = listOfNotNull(
                    roleLabel.takeIf { it.isNotEmpty() }?.let { "我是${it}方" },
                    data.delivery_text.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                Text(
                    text = roleAndDelivery,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    color = Color(0xFF999999),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = OrderInfoLineStyle,
                )
                // The chip appears only for non-blank text. Its grey background and red colour set
                // it apart from the plain info lines.
                if (!refundText.isNullOrBlank()) {
                    Text(
                        text = refundText,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        color = priceRed,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFF5F5F5))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = OrderInfoLineStyle,
                    )
                }
            }
        }

        // When orderHasCardActions is false, nothing below is composed, so no empty bar or spacer
        // remains.
        if (showActions) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The "more" entry is decided separately from the buttons. It stays visible but
                // inert while actionsDisabled is true.
                if (orderHasMoreMenu(data)) {
                    Text(
                        text = "更多",
                        fontSize = 13.sp,
                        color = Color(0xFF666666),
                        modifier = Modifier
                            .clickable(enabled = !actionsDisabled, onClick = onMore)
                            .padding(horizontal = 2.dp, vertical = 6.dp),
                    )
                }
                // Pushes the button strip to the right edge, whether or not the "more" entry is
                // present.
                Spacer(Modifier.weight(1f))
                // The strip scrolls sideways, so several buttons at once overflow into scrolling
                // rather than squeezing. The spacedBy gap applies only between buttons that are
                // actually shown.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The checks run in display order, so the buttons read left to right in this
                    // sequence. Each one gets the same actionsDisabled flag.
                    if (data.can_cancel) {
                        OrderBarOutlined("关闭交易", actionsDisabled, onClick = onClose, true)
                    }
                    if (data.can_confirm) {
                        OrderBarPrimary("确认订单", actionsDisabled, onClick = onConfirm, true)
                    }
                    if (data.can_pay) {
                        OrderBarPrimary("去付款", actionsDisabled, onClick = onPay, true)
                    }
                    // Unlike its neighbours, the ship button depends on a helper rather than a
                    // single flag on the order.
                    if (orderShowsShip(data)) {
                        OrderBarPrimary("发货", actionsDisabled, onClick = onShip, true)
                    }
                    if (data.can_refund) {
                        OrderBarOutlined("申请退款", actionsDisabled, onClick = onRequestRefund, true)
                    }
                    // This check and the next one both open onHandleRefund. They differ only in
                    // label and button style.
                    if (orderCanHandleRefund(data)) {
                        OrderBarPrimary("处理退款", actionsDisabled, onClick = onHandleRefund, true)
                    }
                    if (orderShowsManageRefundButton(data)) {
                        OrderBarOutlined("退款管理", actionsDisabled, onClick = onHandleRefund, true)
                    }
                    // The button text comes from orderConfirmReceiptAction rather than a fixed
                    // string, so the wording can change with the order.
                    if (orderShowsConfirmReceipt(data)) {
                        OrderBarPrimary(
                            orderConfirmReceiptAction(data),
                            actionsDisabled,
                            onClick = onConfirmReceipt,
                            true,
                        )
                    }
                }
            }
        }
    }
}
