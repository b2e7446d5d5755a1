/*
 * Composable pieces for an order screen. ProductHeader turns a TradeOrderPrepareData into a
 * tappable row of cover, title, quantity and price, and leaves out any line whose text is blank.
 * WhiteCard wraps any content in a rounded white panel. Neither holds state; taps go to the
 * caller's onClick.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.formatPrice
import com.telrelia.app.media.listQuantityText
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.PriceText
import com.telrelia.app.ui.components.priceRed

// Clickable product header row of the order screen: cover image, title, quantity and price.
@Composable
private fun ProductHeader(data: TradeOrderPrepareData, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // The result may be null or blank, and then the grey box below stays empty.
        val coverUrl = firstStaticCoverUrl(data.cover_url, null)
        // The fixed 72dp square keeps the row's height and layout the same whether or not a cover
        // is drawn, and the grey fill acts as the placeholder.
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF0F0F0)), contentAlignment = Alignment.TopStart) {
            if (!coverUrl.isNullOrBlank()) MediaCover(coverUrl, Modifier.fillMaxSize(), false)
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all the width left after the image and spacer, so long
        // titles ellipsize instead of pushing past the edge.
        Column(Modifier.weight(1f)) {
            // A blank title falls back to a fixed label so the row never shows an empty heading.
            Text(data.title.ifBlank { "供求信息" }, fontSize = 15.sp, color = Color(0xFF1D232F), maxLines = 2, overflow = TextOverflow.Ellipsis)
            val qtyText = data.quantity.listQuantityText()
            val priceText = formatPrice(data.price_min, data.price_max)
            // The spacer sits inside the condition so a hidden quantity leaves no gap.
            if (qtyText.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(qtyText, fontSize = 13.sp, color = Color(0xFF888888), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // The price text comes from both price_min and price_max; as with quantity, the line
            // and its spacer are skipped when it is blank.
            if (priceText.isNotBlank()) { Spacer(Modifier.height(4.dp)); PriceText(priceText, fontSize = 16.sp, color = priceRed, maxLines = 1) }
        }
    }
}

// Full-width white container with rounded corners and inner padding.
@Composable
private fun WhiteCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clip comes before background so the white fill takes the rounded shape, and padding comes
    // after it so the fill also covers the padded area.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)) { content() }
}
