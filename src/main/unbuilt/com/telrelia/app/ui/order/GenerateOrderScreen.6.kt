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
