/*
 * Renders one card in a refund list, with the user's avatar, name and refund status on top, then
 * the order's cover, title and refunded amount, then a details button. The order data supplies the
 * cover, title, availability flag and order number, and the refund item supplies the status text
 * and amount. The only state is the remembered avatar URL, and the only interaction is the button,
 * which calls onClick.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.media.resolveUserAvatarUrl

// Refund pick entry: the user's avatar and name, the refund status, the order
// cover and title, the refund amount and the details button.
@Composable
fun OrderRefundPickRow(
    data: TradeOrderData,
    item: TradeRefundListItem,
    userName: String,
    avatar: String,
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
            Text(st, fontSize = 13.sp, color = orderOrange)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isPlaceholder is the negation of info_available, so a card for an order whose info
            // is not available asks for the placeholder form of the cover.
            OrderSnapshotCover(
                coverUrl = data.cover_url,
                isPlaceholder = !data.info_available,
                boxSize = 56.dp,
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
            OrderBarPrimary("退款详情", disabled = false, onClick = onClick, fullWidth = true)
        }
    }
}
