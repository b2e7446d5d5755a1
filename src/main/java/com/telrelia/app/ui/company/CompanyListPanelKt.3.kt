/*
 * Builds a horizontal strip of cards for one company inside a lazy list: one card per info item,
 * then a square card that leads to the whole company. The row function only emits lazy items, so
 * the caller supplies the enclosing lazy list, the card width and both open callbacks. Every card
 * uses the same width, so info covers and the trailing card line up as equal squares.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.CompanyListInfoItem
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.clickableIfNotDragged

// Info cards of one company, followed by a trailing "more" card.
private fun LazyListScope.companyListRowItems(
    company: CompanyListItem,
    cardWidth: Dp,
    onOpenInfo: (CompanyListInfoItem) -> Unit,
    onOpenCompany: () -> Unit
) {
    // Each info card is keyed by its info_id, so keys must stay unique across everything in the
    // enclosing lazy list.
    items(company.items, key = { it.info_id }) { item ->
        CompanyListInfoCard(
            item = item,
            cardWidth = cardWidth,
            onOpen = { onOpenInfo(item) }
        )
    }
    // The company_id prefix keeps this trailing card's key distinct per company when several
    // companies' rows share one list.
    item(key = "company_more_${company.company_id}") {
        CompanyListMoreCard(
            cardWidth = cardWidth,
            onClick = onOpenCompany
        )
    }
}

@Composable
private fun CompanyListInfoCard(
    item: CompanyListInfoItem,
    cardWidth: Dp,
    onOpen: () -> Unit
) {
    // A null-free title that is empty or only whitespace, such as "  ", trims to "" and falls back
    // to the fixed label.
    val title = item.title.trim().ifBlank { "供求信息" }
    Column(
        modifier = Modifier
            .width(cardWidth)
            .clickableIfNotDragged(onOpen)
    ) {
        // Both the cover URL and the play-icon flag come from the same cover_url and
        // video_cover_urls pair, so a video-derived cover can show its play marker.
        MediaCover(
            mediaUrl = firstStaticCoverUrl(
                item.cover_url,
                item.video_cover_urls
            ),
            modifier = Modifier
                .size(cardWidth)
                .clip(RoundedCornerShape(8.dp)),
            true,
            true,
            showPlayIcon = listCoverShowsPlay(
                item.cover_url,
                item.video_cover_urls
            )
        )
        // Long titles are capped at two lines with an ellipsis so card heights stay bounded.
        Text(
            text = title,
            color = Color(4281545523),
            fontSize = 12.sp,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
private fun CompanyListMoreCard(
    cardWidth: Dp,
    onClick: () -> Unit
) {
    // This card opens through plain clickable, while info cards use clickableIfNotDragged.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(cardWidth)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(4294112245))
            .clickable(onClick = onClick)
    ) {
        // The two words are stacked as separate Text lines, centred in the square.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "查看",
                color = Color(4289770684),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
            Text(
                text = "更多",
                color = Color(4289770684),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }
    }
}
