/*
 * Renders the company header on an order detail screen. It shows a tappable row with the company's
 * cover image, its name, an optional completed-order count and a trailing status label, followed
 * by a thin divider. Nothing is drawn when the company is missing or its id is not positive.
 * Tapping anywhere on the row passes the company id to the caller's callback. A private helper
 * opens map navigation for an address and shows a toast whenever the map helper returns a hint
 * string.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderCompany
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.util.MapNavHelper

// 调起地图导航；返回提示文案时弹出 Toast
private fun openNavFromAddressBlock(
    context: Context,
    addressText: String?,
    lat: Double?,
    lng: Double?,
) {
    val hint = MapNavHelper.open(context, addressText, lat, lng) ?: return
    AppToast.show(hint)
}

@Composable
fun OrderCompanyHeader(
    company: TradeOrderCompany?,
    onOpenCompany: (Int) -> Unit,
) {
    // A null company, or an id of zero or below, emits nothing, so the callback never receives a
    // non-positive id.
    if (company == null || company.company_id <= 0) return
    val context = LocalContext.current
    val companyOpen = company.available
    // The remembered lambda is keyed on both company and callback, so the click handler keeps the
    // same instance across recompositions until either of them changes.
    val headerClick = remember(company, onOpenCompany) { { onOpenCompany(company.company_id) } }
    Column(
        modifier = Modifier.padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = headerClick)
                .padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The raw cover URL is resolved with the context before display, then clipped to a 36
            // dp square with 6 dp corners.
            MediaCover(
                raw = resolveCompanyCoverUrl(context, company.cover_url),
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(6.dp)),
                false,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the name column the width left over after the cover and trailing
            // label, so a long name is cut off with an ellipsis rather than pushing the label
            // away.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank name falls back to the default label, so "  " shows that label and "
                // Acme " shows "Acme".
                Text(
                    text = company.company_name.trim().ifBlank { "企业" },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF1D232F),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count appears only for an available company with a positive count, so a
                // closed company with 12 orders shows no count.
                if (companyOpen && company.completed_order_count > 0) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "成交量 ${company.completed_order_count}",
                        fontSize = 12.sp,
                        color = Color(0xFF999999),
                        maxLines = 1,
                    )
                }
            }
            // The row stays clickable even when the closed label is shown.
            Text(
                text = if (!companyOpen) "已关闭" else "进TA的企业 >",
                fontSize = 13.sp,
                color = Color(0xFF999999),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
    }
}
