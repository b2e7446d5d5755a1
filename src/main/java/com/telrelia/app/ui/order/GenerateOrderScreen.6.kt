/*
 * Builds parts of an order-creation screen in Compose: the delivery-method switch with its hint
 * and address row, the product header card, and a helper that stores a picked user. The caller
 * owns all state as MutableState or MutableIntState and passes it in, so these functions only read
 * and write it. In selectedTab, 0 means express delivery and 1 means pickup. Together with
 * owner_is_seller, that tab decides both the hint text and whether the address row appears.
 * Picking a user goes through applyPeer first and only then closes the picker.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderPeer
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.ui.address.OrderAddressBookRow

/**
 * Tapping a tab only rewrites selectedTab.intValue. Recomposition then recomputes the highlight,
 * the hint and whether the address row shows.
 */
@Composable
private fun DeliveryAndAddressContent(
    data: TradeOrderPrepareData,
    bringAddressIntoView: BringIntoViewRequester,
    selectedTab: MutableIntState,
    onOpenAddressBook: () -> Unit,
    deliveryAddress: MutableState<String>,
) {
    Text("配送方式", color = Color(0xFF666666), fontSize = 14.sp)
    Spacer(Modifier.height(10.dp))
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF3F4F6)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab has weight 1f, so the two split the row evenly. The selected flag is compared
        // against the index on every recomposition, so any value other than 0 or 1 leaves neither
        // tab highlighted.
        DeliveryTab(
            label = "快递邮寄",
            selected = selectedTab.intValue == 0,
            modifier = Modifier.weight(1f),
        ) { selectedTab.intValue = 0 }
        DeliveryTab(
            label = "自提",
            selected = selectedTab.intValue == 1,
            modifier = Modifier.weight(1f),
        ) { selectedTab.intValue = 1 }
    }
    Spacer(Modifier.height(10.dp))
    // The address is entered by the seller for pickup and by the buyer for delivery.
    val showAddressInput =
        if (data.owner_is_seller) {
            selectedTab.intValue == 1
        } else {
            selectedTab.intValue == 0
        }
    // Each of the four role and tab combinations gets its own hint. For example, a buyer on tab 0
    // gets the prompt to fill in the receiving address, which is also the case where
    // showAddressInput is true.
    val deliveryHint =
        when {
            data.owner_is_seller && selectedTab.intValue == 1 -> "自提由您填写地址，买家确认后付款"
            data.owner_is_seller -> "快递由买家确认订单时填写收货地址"
            selectedTab.intValue == 1 -> "自提由卖家确认订单时填写地址"
            else -> "请填写收货地址，卖家确认后您再付款"
        }
    Text(text = deliveryHint, color = Color(0xFF999999), fontSize = 12.sp)
    if (showAddressInput) {
        Spacer(Modifier.height(10.dp))
        // The Box carries the requester passed in, so a bringIntoView call on that same requester
        // can scroll this address row onscreen.
        Box(
            modifier = Modifier
                .bringIntoViewRequester(bringAddressIntoView),
        ) {
            OrderAddressBookRow(deliveryAddress.value, onOpenAddressBook)
        }
    }
}

/**
 * Clears the flag. Here it closes the user picker.
 */
private fun MutableState<Boolean>.hideFlag() {
    value = false
}

/**
 * The receiver int state is passed to applyPeer as its first argument. The chosen search result
 * becomes a TradeOrderPeer whose last field is 0L. The peer is applied before the picker flag is
 * cleared.
 */
private fun MutableIntState.onUserPicked(
    addressOtherPersonName: MutableState<String>,
    addressOtherPersonAvatar: MutableState<String>,
    addressOtherPersonId: MutableState<Long>,
    addressUserPickerOpen: MutableState<Boolean>,
    user: UserSearchResultItem,
) {
    applyPeer(
        this,
        addressOtherPersonName,
        addressOtherPersonAvatar,
        addressOtherPersonId,
        TradeOrderPeer(user.user_id, user.username, user.avatar, 0L),
    )
    addressUserPickerOpen.hideFlag()
}

@Composable
private fun ProductHeader(
    data: TradeOrderPrepareData,
    onOpenProduct: () -> Unit,
) {
    WhiteCard {
        // Tapping anywhere in the row, image or text, calls onOpenProduct.
        Row(
            modifier = Modifier.clickable(onClick = onOpenProduct),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFEEEEEE)),
            ) {
                RemoteProductImage(
                    imageUrl = data.item_cover,
                    contentDescription = data.item_title,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The column is fixed at 96dp to match the image height. The title takes weight 1f and
            // is ellipsized after three lines, which pins the price text to the bottom of the
            // column.
            Column(modifier = Modifier.weight(1f).height(96.dp)) {
                Text(
                    data.item_title,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    color = Color(0xFF23282E),
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    modifier = Modifier.weight(1f),
                )
                // If listParty returns an empty string, the negotiated-price label is shown
                // instead.
                Text(
                    listParty(data).ifEmpty { "协商价" },
                    color = Color(0xFFEB5757),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
