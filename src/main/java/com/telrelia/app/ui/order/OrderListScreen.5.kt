/*
 * Shows an order's refunds in a modal bottom sheet so the user can open one of them. The
 * counterparty's label and avatar are worked out once from order.my_role. They are passed, with
 * the refund list and onOpenRefund, to refundPickItems inside a height-capped LazyColumn. Both the
 * close icon and a sheet dismissal report through onDismiss.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem

// Bottom sheet that lets the user pick one of several refunds of an order.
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
