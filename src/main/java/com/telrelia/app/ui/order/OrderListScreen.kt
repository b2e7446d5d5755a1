/*
 * Holds the order list screen's colours, a text style for info lines and its fixed tab list. Each
 * tab filters orders by trade status codes, by a named list kind, or not at all. Callers read the
 * tabs through a public getter and map a label back to its index.
 */
package com.telrelia.app.ui.order

import androidx.compose.ui.graphics.Color
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import com.telrelia.app.data.api.TradeOrderStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.R
import com.telrelia.app.ui.components.AppBackIcon
import com.telrelia.app.ui.components.SearchKeywordClearButton
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.media.resolveUserAvatarUrl
import com.telrelia.app.ui.components.PriceRed
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.platform.LocalConfiguration
import com.telrelia.app.data.api.TradeRefundListItem
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import kotlinx.coroutines.CoroutineScope

// Colour values, the text style for order info lines, and the list of order tabs
// for the order list screen.
private val PageBg = Color(0xFFF5F6F8)
private val InputBg = Color(0xFFF7F9FC)
private val InputBorder = Color(0xFFDBE1EA)
/**
 * Turning off includeFontPadding drops the extra top and bottom font padding, so the info lines
 * sit tightly.
 */
private val OrderInfoLineStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * List position is the tab index. The first tab sets neither status codes nor a list kind.
 */
private val OrderListTabs = listOf(
    OrderListTab("全部"),
    OrderListTab("待确认", statuses = listOf(TradeOrderStatus.PENDING_BUYER_CONFIRM.code, TradeOrderStatus.PENDING_SELLER_CONFIRM.code)),
    OrderListTab("待付款", statuses = listOf(TradeOrderStatus.PENDING_PAYMENT.code)),
    OrderListTab("待发货", filterKey = "pending_ship"),
    OrderListTab("待收货", filterKey = "pending_receive"),
    OrderListTab("退款/售后", statuses = listOf(TradeOrderStatus.REFUND_REQUESTED.code, TradeOrderStatus.REFUNDED.code)),
    OrderListTab("已完成", statuses = listOf(TradeOrderStatus.COMPLETED.code)),
    OrderListTab("已关闭", statuses = listOf(TradeOrderStatus.CANCELLED.code))
)

val orderListTabs: List<OrderListTab>
    get() = OrderListTabs

// Falls back to the first tab when no tab has the given label.
fun orderListTabIndex(label: String): Int {
    // indexOfFirst returns -1 for an unknown label, and coerceAtLeast turns that into 0. With
    // duplicate labels, the earliest tab wins.
    return OrderListTabs.indexOfFirst { it.label == label }.coerceAtLeast(0)
}

/*
 * Draws the top bar of an order list: a back button, a search field that only displays the current
 * keyword, and a bill shortcut, laid out left to right in one Row. The field cannot be edited
 * here; taps go to onSearchClick, and the keyword is owned by the caller. The caller must update
 * keyword after onClearClick, or the clear button stays visible. The middle field takes all
 * leftover width through weight, so the back and bill parts keep their own sizes.
 */

@Composable
internal fun OrderListSearchBar(
    keyword: String,
    onSearchClick: () -> Unit,
    onClearClick: () -> Unit,
    onBillClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    // statusBarsPadding keeps the bar below the system status bar. Start padding is zero because
    // the back Box adds its own 12dp inset inside its click area, so that whole edge is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 0.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // padding comes after clickable, so the inset still counts as touch area. The 48dp minimum
        // height gives a taller tap target than the icon itself.
        Box(
            modifier = Modifier
                .clickable(onClick = onBackClick)
                .sizeIn(minWidth = 32.dp, minHeight = 48.dp)
                .padding(start = 12.dp, end = 6.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            AppBackIcon()
        }
        // clip comes before background and clickable, so both the fill and the press ripple follow
        // the 8dp corners. padding comes last, so the whole pill stays tappable.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(InputBg)
                .border(1.dp, InputBorder, RoundedCornerShape(8.dp))
                .clickable(onClick = onSearchClick)
                .padding(start = 10.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_search_home),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF94A3B8),
            )
            // Uses isNotBlank, while the clear button uses isNotEmpty. A keyword of "  " therefore
            // shows the placeholder text but still shows a clear button.
            val hasKeyword = keyword.isNotBlank()
            // weight(1f) with one line and an ellipsis lets a long keyword shrink, keeping the
            // clear button in view. The placeholder uses the same color as the search icon tint.
            Text(
                text = if (hasKeyword) keyword else "搜索订单",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp),
                color = if (hasKeyword) Color(0xFF1D232F) else Color(0xFF94A3B8),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            SearchKeywordClearButton(
                visible = keyword.isNotEmpty(),
                onClear = onClearClick,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        // Fixed at 36dp, the same height as the search field, so both line up in the centered row.
        Column(
            modifier = Modifier
                .padding(start = 8.dp, end = 2.dp)
                .height(36.dp)
                .widthIn(min = 32.dp)
                .clickable(onClick = onBillClick),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Color.Unspecified applies no tint, so the drawable keeps its own colors.
            Icon(
                painter = painterResource(R.drawable.ic_order_bill),
                contentDescription = "账单",
                modifier = Modifier
                    .width(26.dp)
                    .height(24.dp),
                tint = Color.Unspecified,
            )
            // A line height equal to the font size and no font padding keep the label close to
            // 10sp. This lets the 24dp icon and the label fit within the 36dp column.
            Text(
                "账单",
                color = Color(0xFF333333),
                fontSize = 10.sp,
                lineHeight = 10.sp,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}

/*
 * Renders one order as a card in a list: a header naming the company (or, failing that, the
 * publisher) beside a status label, a body with the snapshot cover and summary lines, and an
 * optional bar of action buttons. All content comes from one TradeOrderData and the helpers called
 * on it, and every tap is passed to a caller callback, so the card keeps no order state of its
 * own. The only remembered values are the resolved image URLs and the scroll state of the button
 * strip. actionsDisabled only disables the "more" entry and the action buttons. Card, company and
 * publisher taps stay active.
 */

/**
 * The callbacks carry no order data except the company or publisher id, so the caller must bind
 * each one to this order. onHandleRefund backs both the handle-refund and manage-refund buttons.
 * onPublisherClick defaults to a no-op, so callers may omit it.
 */
@Composable
internal fun OrderListRow(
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
                val publisherId = data.infoPublisherUserId()
                val publisherName = data.infoPublisherName()
                // The avatar path is computed once as the key and again inside the block. The URL
                // is resolved again only when that path changes.
                val avatarUrl = remember(data.infoPublisherAvatar()) {
                    resolveUserAvatarUrl(context, data.infoPublisherAvatar())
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
                data.cover_url.orEmpty(),
                !data.info_available,
                80.dp,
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
                        color = PriceRed,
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

/*
 * Shows an order's refunds in a modal bottom sheet so the user can open one of them. The
 * counterparty's label and avatar are worked out once from order.my_role. They are passed, with
 * the refund list and onOpenRefund, to refundPickItems inside a height-capped LazyColumn. Both the
 * close icon and a sheet dismissal report through onDismiss.
 */
// Bottom sheet that lets the user pick one of several refunds of an order.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderRefundPickSheet(
    order: TradeOrderData,
    refunds: List<TradeRefundListItem>,
    onOpenRefund: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to true, the sheet has no half-height stop and opens fully
    // expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The other party of the order, seen from the current user's role.
    val partyLabel = when (order.my_role) {
        "seller" -> order.buyer_name.trim().ifBlank { "买家" }
        "buyer" -> order.seller_name.trim().ifBlank { "卖家" }
        else -> "用户"
    }
    // Follows the same role switch as partyLabel. For any role other than "seller" or "buyer" the
    // avatar is null, while the label falls back to a generic text.
    val partyAvatar = when (order.my_role) {
        "seller" -> order.buyer_avatar
        "buyer" -> order.seller_avatar
        else -> null
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        // Caps the list at 55% of the screen height. For example, a screenHeightDp of 800 gives
        // 440.dp, so a long refund list scrolls inside the LazyColumn instead of stretching the
        // sheet.
        val sheetMaxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.55f
        // navigationBarsPadding keeps the content clear of the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Box(Modifier.fillMaxWidth()) {
                // The 36.dp end padding leaves room for the 22.dp close icon at TopEnd, so the
                // centred titles never run under it.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(end = 36.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The count comes from refunds.size. An empty list would read 0 above an empty
                    // lazy list.
                    Text(
                        "该订单存在${refunds.size}笔退款",
                        color = Color(0xFF1D232F),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "请选择要查看的退款详情",
                        color = Color(0xFF999999),
                        fontSize = 13.sp,
                    )
                }
                // The icon calls onDismiss directly, which is the same callback as
                // onDismissRequest. The sheet state is not hidden first, so the sheet stays until
                // the caller stops composing it.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "关闭",
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(22.dp)
                        .clickable(onClick = onDismiss),
                    tint = Color(0xFFBBBBBB),
                )
            }
            Spacer(Modifier.height(12.dp))
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = sheetMaxHeight),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This call runs in the LazyColumn's LazyListScope. It gets the precomputed
                // partyLabel and partyAvatar, so every row shares them.
                refundPickItems(refunds, order, partyLabel, partyAvatar, onOpenRefund)
            }
        }
    }
}

/*
 * Adds one RefundPickRow per refund to a lazy list, giving every row the same order data, payment
 * label and payment method path, so a tap passes just that refund to onPick; refund keys must stay
 * unique within the list.
 */
// Fills a lazy list with refund pick entries, keyed by refund id, and ends it
// with a trailing spacer.
private fun LazyListScope.refundPickItems(
    list: List<TradeRefundListItem>,
    data: TradeOrderData,
    paymentLabel: String,
    paymentMethodPath: String?,
    onPick: (Long) -> Unit,
) {
    // Entries without a positive refund id fall back to their hash code as key.
    items(list, key = { refund ->
        refund.refund_id.takeIf { it > 0L } ?: refund.hashCode().toLong()
    }) { refund ->
        OrderRefundPickRow(
            item = refund,
            data = data,
            userName = paymentLabel,
            avatar = paymentMethodPath,
            onClick = { onPick(refund.refund_id) },
        )
    }
    // This spacer is added after the loop, so it is always last, and an empty refund list still
    // leaves a 24dp gap.
    item { Spacer(Modifier.height(24.dp)) }
}

/*
 * Renders one card in a refund list, with the user's avatar, name and refund status on top, then
 * the order's cover, title and refunded amount, then a details button. The order data supplies the
 * cover, title, availability flag and order number, and the refund item supplies the status text
 * and amount. The only state is the remembered avatar URL, and the only interaction is the button,
 * which calls onClick.
 */
// Refund pick entry: the user's avatar and name, the refund status, the order
// cover and title, the refund amount and the details button.
@Composable
fun OrderRefundPickRow(
    data: TradeOrderData,
    item: TradeRefundListItem,
    userName: String,
    avatar: String?,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    // The avatar string is resolved to a URL again only when avatar changes, so recompositions
    // caused by other parameters reuse the earlier result. ctx is read outside remember and is not
    // a key.
    val avatarUrl = remember(avatar) { resolveUserAvatarUrl(ctx, avatar) }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF7F8FA))
                .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The bundled user_default drawable shows while the image loads and also if it fails
            // to load. contentDescription is null, so accessibility services skip the avatar.
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier =
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE8E8E8)),
                placeholder = painterResource(R.drawable.user_default),
                error = painterResource(R.drawable.user_default),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name only the width left over by the avatar and the status, so
            // a long name ellipsizes on one line instead of pushing the status off the row.
            Text(
                userName,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                color = Color(0xFF1D232F),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
            )
            // A blank or whitespace-only status_text falls back to a fixed label, so the header
            // never shows an empty status.
            val st = item.status_text.ifBlank { "退款" }
            Text(st, fontSize = 13.sp, color = OrderOrange)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isPlaceholder is the negation of info_available, so a card for an order whose info
            // is not available asks for the placeholder form of the cover.
            OrderSnapshotCover(
                data.cover_url.orEmpty(),
                !data.info_available,
                56.dp,
                cornerRadius = 6.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                data.title.ifBlank { "订单 ${displayOrderNo(data)}" },
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                color = Color(0xFF1D232F),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The end-aligned column keeps the formatted amount, prefixed with ¥, right-aligned
            // above its caption.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "¥${formatOrderMoney(item.amount)}",
                    fontSize = 16.sp,
                    color = Color(0xFF1D232F),
                    fontWeight = FontWeight.SemiBold,
                )
                Text("退款金额", fontSize = 11.sp, color = Color(0xFF999999))
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // disabled is always false here, so the button always responds and hands control back
            // through onClick.
            OrderBarPrimary("退款详情", loading = false, onClick = onClick)
        }
    }
}

/*
 * Renders the order list body inside a pull-to-refresh container, plus small helpers that route
 * search and paging through state holders the caller owns. The query and the current page live in
 * MutableState and MutableIntState holders. A refresh reads both holders when the pull happens, so
 * it reloads whatever page and query are current. orderListBody shows exactly one of four
 * views: a spinner, an error, an empty message or the list. It passes its row state, mostly
 * nullable order holders that can each name at most one order, straight through to orderListContent.
 */
/**
 * Calls onQuery with the value currentQuery derives from queryState at call time, not with a value
 * captured earlier.
 */
internal fun searchByNumber(
    onQuery: (String) -> Unit,
    queryState: MutableState<String>,
) {
    onQuery(currentQuery(queryState))
}

/**
 * Clears the search by applying an empty query through applySearch, the same helper used for any
 * query, rather than writing queryState directly.
 */
internal fun removeCurrentQuery(queryState: MutableState<String>) {
    applySearch(queryState, "")
}

/**
 * Routes page changes through setIntState, so refresh reads its page from the same pageState
 * holder this writes.
 */
internal fun goToPage(
    pageState: MutableIntState,
    page: Int,
) {
    setIntState(pageState, page)
}

private fun currentQuery(queryState: MutableState<String>): String = queryState.value

private fun currentPage(pageState: MutableIntState): Int = pageState.intValue

// Body of the screen: pull-to-refresh box with a loading, error, empty or list state.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun orderListBody(
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    orders: List<TradeOrderData>,
    error: String?,
    appliedKeyword: MutableState<String>,
    hasMore: Boolean,
    selectedTab: MutableIntState,
    viewModel: OrderListViewModel,
    listState: LazyListState,
    pullRefreshState: PullToRefreshState,
    scope: CoroutineScope,
    onOpenOrder: (Long) -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenUserProfile: (Int) -> Unit,
    onPay: (Long) -> Unit,
    onRefund: (Long) -> Unit,
    onOpenOrderPair: (Long, Long) -> Unit,
    orderActionNonce: MutableLongState,
    shipTarget: MutableState<TradeOrderData?>,
    receiptTarget: MutableState<TradeOrderData?>,
    closeTradeTarget: MutableState<TradeOrderData?>,
    moreTarget: MutableState<TradeOrderData?>,
    refundPickTarget: MutableState<TradeOrderData?>,
    refundPickItems: MutableState<List<TradeRefundListItem>>,
    padding: PaddingValues,
) {
    // The refreshing flag drives both the box and its indicator, so the spinner stays up until the
    // caller sets refreshing back to false.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { viewModel.refresh(currentPage(selectedTab), currentQuery(appliedKeyword)) },
        modifier = Modifier.fillMaxSize().padding(padding),
        state = pullRefreshState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullRefreshState,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = Color.White,
                color = MaterialTheme.colorScheme.primary,
            )
        },
    ) {
        // The branch order matters because the spinner, error and empty views appear only when the
        // list is empty. A reload or failure over existing rows keeps them visible: for example,
        // loading=true with 20 items still shows the list.
        if (loading && orders.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (error != null && orders.isEmpty()) {
            // This branch is reached only when loading is false, so an error with an empty list
            // shows the error text once loading ends.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ListErrorStatusText(error) }
        } else if (orders.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A blank query, including one of only whitespace, shows the no-orders text, and
                // any other query shows the no-match text.
                ListEmptyStatusText(if (currentQuery(appliedKeyword).isBlank()) "暂无订单" else "没有找到相关订单")
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // Each state holder is passed as the same object for every row, so a change made
                // from one row is seen by all rows on the next recomposition.
                orderListContent(
                    orders = orders,
                    canLoadMore = hasMore,
                    loadingMore = loadingMore,
                    model = viewModel,
                    onDetail = onOpenOrder,
                    onCompany = onOpenCompany,
                    onPublisher = onOpenUserProfile,
                    onPay = onPay,
                    onApplyRefund = onRefund,
                    scope = scope,
                    onRefund = onOpenOrderPair,
                    busyId = orderActionNonce,
                    shipT = shipTarget,
                    recvT = receiptTarget,
                    closeT = closeTradeTarget,
                    moreT = moreTarget,
                    pickT = refundPickTarget,
                    pickItems = refundPickItems,
                )
            }
        }
    }
}
